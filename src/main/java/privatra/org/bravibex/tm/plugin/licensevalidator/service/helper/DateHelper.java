/*
 * Singleton that gives the current moment as a Date or as a LocalDate, and converts a Date to its
 * calendar day in the JVM's default time zone.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator.service.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateHelper {

    public static final DateHelper INSTANCE = new DateHelper();

    private DateHelper() {
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public LocalDate getCurrentLocalDate() {
        return LocalDate.now();
    }

    /**
     * The resulting day depends on the default zone, so an instant near midnight UTC can land on a
     * different day.
     */
    public LocalDate convertDateToLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
