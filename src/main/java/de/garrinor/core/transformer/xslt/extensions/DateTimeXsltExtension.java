/*
 * Shifts an ISO 8601 date given by an XSLT stylesheet by years, months and days with Joda-Time and
 * prints the result in ISO form. The output is either a plain date or a date-time without
 * milliseconds.
 */
package de.garrinor.core.transformer.xslt.extensions;

import de.garrinor.core.transformer.xslt.AbstractJdbcXsltExtension;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeXsltExtension extends AbstractJdbcXsltExtension {


    public String addperiod(final String baseDate, final String years, final String months, final String days, String printDateTime) {

        String res = null;
        DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(baseDate);
        if(dateTime!=null){
            // isNumeric accepts only digits, so a negative value such as "-1" is skipped, and
            // isNotEmpty also skips null and "".
            if(StringUtils.isNotEmpty(years) && StringUtils.isNumeric(years))
                dateTime = dateTime.plusYears(Integer.valueOf(years));

            // Years are added first, then months, then days, so 2020-01-31 plus one month clamps
            // to 2020-02-29 before any days are added.
            if(StringUtils.isNotEmpty(months) && StringUtils.isNumeric(months))
                dateTime = dateTime.plusMonths(Integer.valueOf(months));

            if(StringUtils.isNotEmpty(days) && StringUtils.isNumeric(days))
                dateTime = dateTime.plusDays(Integer.valueOf(days));

            // Only the exact string "1" selects date-time output; null or any other value prints
            // just the date, such as 2020-02-29.
            if(printDateTime != null && printDateTime.equals("1"))
                res = ISODateTimeFormat.dateTimeNoMillis().print(dateTime);
            else
                res = ISODateTimeFormat.date().print(dateTime);

        }

        return res;
    }


    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#getExtensionNamespace()
     */
    @Override
    public String getExtensionNamespace() {
        return "http://www.garrinor.de/extensions/datetime";
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return true;
    }
}
