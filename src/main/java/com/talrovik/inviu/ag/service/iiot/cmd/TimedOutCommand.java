/*
 * Serializable record of a timed-out command holding its tno and command memento, with Lombok
 * supplying the remaining accessors.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import app.option.AbstractOption;

@NoArgsConstructor
@ToString
@Data
public class TimedOutCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    AbstractOption key;
    @Setter
    Long tno;
    @Setter
    CommandMemento command;
    public TimedOutCommand(AbstractOption key, Long tno, CommandMemento command) {
        this.tno = tno;
        this.command = command;
    }

    // The key is never kept: it always reads as null.
    public AbstractOption getKey() {
        return null;
    }

    /**
     * Accepts any value and drops it, so setting a key has no effect on the object.
     */
    public void setKey(AbstractOption key) {}
}
