package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;

import app.columns.ColumnDefinitions;

/**
 * Publication record of a solution configuration.
 */
public class SolutionPublication extends DataRecord {

    /**
     * Build a new instance of a solution publication and load its data into record
     *
     * @param properties remote record data
     */
    public SolutionPublication(Map<String, Object> properties) {
        // Wraps existing publication data as it is.
        super(properties);
    }

    /**
     * Links the publication to a solution.
     *
     * @param solution published solution
     */
    private void setSolution(Solution solution) {
        super.nonNullPut("solutionPublication_solution", ColumnDefinitions.idValueParam(solution.getId(), solution.getSolutionName()));
    }

    /**
     * Create a publication for the given solution.
     *
     * @param solution published solution
     */
    public SolutionPublication(Solution solution) {
        this(new HashMap<>());

        // The publication only carries a pointer to the solution, with the solution name as
        // display text.
        setSolution(solution);
    }

}
