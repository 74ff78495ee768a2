/*
 * Holds a set of weekdays for the WEEKDAY data type. The nested enum gives each day a lowercase
 * name and its own power-of-two bit, so a whole set can be packed into one int and unpacked again,
 * or built from a list of day names. The JSON methods use the application's ObjectMapper, and
 * clone is a round trip through them.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.EnumSet;
import java.util.List;

public class DtWeekDay extends GnValue {


    public String dtToJsonString() throws JsonProcessingException {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.writeValueAsString(this);
    }

    public DtWeekDay dtFromJsonString(String value) throws JsonProcessingException {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        return mapper.readValue(value, DtWeekDay.class);
    }
    
    public DataType getDataType() {
        return DataType.WEEKDAY;
    }
    /**
     * Each bit value is distinct, from 1 for Monday up to 64 for Sunday, so any set of days fits
     * in the low seven bits of an int.
     */
    public enum WeekDays {
        MONDAY("monday",1),
        TUESDAY("tuesday",2),
        WEDNESDAY("wednesday",4),
        THURSDAY("thursday",8),
        FRIDAY("friday",16),
        SATURDAY("saturday",32),
        SUNDAY("sunday",64);

        private WeekDays(String value, int intValue)
        {
            this.value = value;
            this.intValue = intValue;
        }

        /**
         * Because the bits are distinct, adding them is the same as OR-ing them. For example,
         * Monday, Wednesday and Sunday give 1+4+64 = 69, and all seven days give 127.
         */
        public static int getIntFromSelectedWeekDays(EnumSet<WeekDays> weekdays) {
            int total = 0;
            for (WeekDays weekDay : weekdays) {
                int toAdd = weekDay.getIntegerValue();
                total += toAdd;
            }
            return total;
        }

        /**
         * A day is included when all of its bit is set in value, so 69 gives Monday, Wednesday and
         * Sunday. Clearing each matched bit does not affect later days, since no two days share a
         * bit. Bits above 64 are ignored, so 128 gives an empty set and -1 gives every day.
         */
        public static EnumSet<WeekDays> getSelectedWeekdaysFromInt(int value) {
            EnumSet<WeekDays> weekdays = EnumSet.noneOf(WeekDays.class);

            for (WeekDays day : WeekDays.values()) {

                if ((day.getIntegerValue() & value) == day.getIntegerValue()) {
                    value = value & ~day.getIntegerValue();
                    weekdays.add(day);
                }
            }

            return weekdays;
        }

        /**
         * Names must match the lowercase names exactly. Unknown names, and case variants such as
         * "Monday", are dropped, and duplicates collapse into one entry.
         */
        public static EnumSet<WeekDays> getSelectedWeekdaysSetFromStringList(List<String> weekdaysStringList) {
            EnumSet<WeekDays> weekdays = EnumSet.noneOf(WeekDays.class);
            WeekDays weekDay;
            for (String value : weekdaysStringList) {
                weekDay = (WeekDays.getWeekDayByDayName(value));
                if(weekDay!=null)
                    weekdays.add(weekDay);
            }
            return weekdays;
        }

		public static WeekDays getWeekDayByDayName(String value) {
			for(WeekDays weekDay : WeekDays.values()) {
				if(weekDay.getValue().equals(value)) {
					return weekDay;
				}
			}
			return null;
		}
		
		
		/**
		 * Gives the same answer as checking getWeekDayByDayName for non-null.
		 */
		public static boolean isInEnum(String value) {
			
			WeekDays[] allWeekDays = WeekDays.values();
	
			for(WeekDays weekDay:allWeekDays ) {
				if(weekDay.getValue().equals(value)) {
					return true;
				}
			}
			return false;
		}

        private String value;
        private int intValue;

        public int getIntegerValue(){
            return this.intValue;
        }

        public String getValue(){
            return this.value;
        }
    }

    /**
     * Package-private and null until it is set, so both text forms return null for an empty
     * instance.
     */
    EnumSet<WeekDays> weekdays;

    public DtWeekDay() {

    }

    public DtWeekDay(EnumSet<WeekDays> weekdays) {
        this.weekdays = weekdays;
    }

    public EnumSet<WeekDays> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(EnumSet<WeekDays> weekdays) {
        this.weekdays = weekdays;
    }

    @Override
    public String toString() {

        try {
            if (this.weekdays != null) {
                // EnumSet prints the constant names in declaration order, so Friday and Monday
                // appear as "[MONDAY, FRIDAY]".
                return this.weekdays.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    
    @Override
    public String uniqueToString()
    {
        return this.weekdays != null ? this.weekdays.toString() : null;
    }
    
    /**
     * On failure, the exception is printed and IllegalStateException is thrown without it as the
     * cause.
     */
    public GnValue clone() {
        try {
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new IllegalStateException("Could not copy weekday value");
    }

}
