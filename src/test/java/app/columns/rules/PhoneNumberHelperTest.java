package app.columns.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberHelperTest {

    @Test
    public void internationalNumberWithSeparatorsPasses() {
        assertTrue(PhoneNumberHelper.isValid("+49 (30) 123-4567"));
    }

    @Test
    public void numberWithLettersOrTooFewDigitsFails() {
        assertFalse(PhoneNumberHelper.isValid("+49 30 12ab"));
        assertFalse(PhoneNumberHelper.isValid("+49 123"));
    }
}
