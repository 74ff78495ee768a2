package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.TableGeneratorExceptionDecorator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.definition.Field;

import exceptions.SettingsException;

/**
 * Settings whose fields are read and validated one Field at a time.
 */
public interface CompoundFieldSettings {
    
    /**
     * A shared logger registered under TableGeneratorExceptionDecorator, so warnings from
     * implementers appear under that category.
     */
    final Logger logger = LoggerFactory.getLogger(TableGeneratorExceptionDecorator.class);
    
    boolean validatePresetValue(Object fieldValue, Field field);

    Object valueFor(Field field) throws SettingsException;
}
