/*
 * Checks that IOExceptionDecorator turns an IOException met while reading an archive file into an
 * InvalidArchiveException. Its message names the file and carries the cause's message.
 */
package com.talrovik.ag.storage.couch.service.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;

public class TableGeneratorExceptionDecoratorTest {

    @Test
    public void unreadableFileBecomesArchiveErrorNamingTheFileAndCause() {
        try {
            new TableGeneratorExceptionDecorator.IOExceptionDecorator(new IOException("disk gone"), "layout/start.xml")
                    .throwOut();
            fail("throwOut must throw");
        } catch (InvalidArchiveException e) {
            // The message is a fixed prefix, the file path in single quotes, then "could not be
            // read because" followed by the IOException's message.
            assertEquals("IO Error ! The file 'layout/start.xml' could not be read because disk gone", e.getMessage());
            // The exception details format to the same text as the message.
            assertEquals(e.getMessage(), e.getExceptionDetails().format());
        }
    }
}
