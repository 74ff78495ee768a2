/*
 * Holds the command models for IoT devices. One part is a fixed set of text command stems. The
 * other is an embeddable binary command made of a name, an index and a data type. Binary commands
 * carry bean-validation constraints and a static comparator that orders them by name, then by
 * index.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.util.Comparator;

import javax.persistence.Embeddable;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.ComparatorUtils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import com.obrolio.entities.DataType;

public class IoTCommandModels {
    /**
     * Lombok generates the enum constructor that stores each constant's stem, and getStem returns
     * that stem unchanged.
     */
    @AllArgsConstructor
    public enum JsonModelCommand {
        OP_TIMES_COMMAND_STEM("W@RG%I@op"),
        STILL_ALIVE_COMMAND_STEM("W@PING%");

        private String _stem;

        public String getStem() {
            return _stem;
        }
    }

    @Embeddable @NoArgsConstructor
    @ToString @EqualsAndHashCode
    public static class BinaryModelCommand {
        private static Comparator<BinaryModelCommand> nameCompare = Comparator.comparing(BinaryModelCommand::getName);
        private static Comparator<BinaryModelCommand> idCompare = Comparator.comparingInt(BinaryModelCommand::getCommandIndex);
        /**
         * Compares names first and uses commandIndex only to break ties, so ("a", 2) sorts before
         * ("b", 1) and ("a", 1) before ("a", 2); a null name or a null index makes the comparison
         * throw NullPointerException.
         */
        public static final Comparator<BinaryModelCommand> chainedComparator =
                ComparatorUtils.chainedComparator(BinaryModelCommand.nameCompare,
                BinaryModelCommand.idCompare);

        @Getter @Setter
        @NotNull
        private String name;
        @Getter @Setter
        @Min(value =0)
        @NotNull
        private Integer commandIndex;
        @Getter @Setter
        @NotNull
        private DataType dataType;

        public BinaryModelCommand(@NotNull String name, @NotNull Integer commandIndex, @NotNull DataType dataType) {
            this.name = name;
            this.commandIndex = commandIndex;
            this.dataType = dataType;
        }

        public BinaryModelCommand(BinaryModelCommand copy) {
            this.name = copy.getName();
            this.commandIndex = copy.getCommandIndex();
            this.dataType = copy.getDataType();
        }
    }
}
