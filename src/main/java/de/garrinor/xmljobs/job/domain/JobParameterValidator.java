/*
 * Checks a job parameter's string value and returns German error messages; an empty list means
 * valid. The factory methods create a new regex or date-pattern validator on each call and hand
 * out one shared, stateless instance for the not-empty and type checks. Every check except
 * not-empty skips a null or empty value. A required, typed parameter therefore needs both the
 * not-empty validator and the other one.
 */
package de.garrinor.xmljobs.job.domain;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class JobParameterValidator implements Serializable {
    private static final TypeValidator TYPE_VALIDATOR = new TypeValidator();

    private static final NotEmptyValidator NOT_EMPTY_VALIDATOR = new NotEmptyValidator();

    private static final long serialVersionUID = 806034151691117557L;

    public abstract List<String> validate(JobParameter jobParameter);

    public static JobParameterValidator createRegExprValidator(final String regExpr) {
        return new RegExprValidator(regExpr);
    }

    public static JobParameterValidator createDatePatternValidator(final String pattern) {
        return new DatePatternValidator(pattern);
    }

    public static JobParameterValidator createNotEmptyValidator() {
        return NOT_EMPTY_VALIDATOR;
    }

    public static JobParameterValidator createTypeValidator() {
        return TYPE_VALIDATOR;
    }

    private static final class RegExprValidator extends JobParameterValidator {
        private static final long serialVersionUID = -1229989547652070939L;

        private final String regExpr;

        private RegExprValidator(final String regExpr) {
            this.regExpr = regExpr;
        }

        @Override
        public List<String> validate(final JobParameter jobParameter) {
            final List<String> errorMessages = new ArrayList<String>();
            if (!StringUtils.isEmpty(jobParameter.getValue()) && !jobParameter.getValue().matches(regExpr)) {
                errorMessages.add(String.format("Der Parameter entspricht nicht dem vorgegebenen Muster '%s'.", regExpr));
            }
            return errorMessages;
        }
    }

    private static final class DatePatternValidator extends JobParameterValidator {
        private static final long serialVersionUID = 4042339937686186323L;

        private final String pattern;

        private DatePatternValidator(final String pattern) {
            this.pattern = pattern;
        }

        @Override
        public List<String> validate(final JobParameter jobParameter) {
            final List<String> errorMessages = new ArrayList<String>();
            if (!StringUtils.isEmpty(jobParameter.getValue())) {
                final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                try {
                    dateFormat.parse(jobParameter.getValue());
                } catch (final ParseException e) {
                    errorMessages.add(String.format("Der Parameter entspricht nicht dem definierten Datumsformat '%s'.", pattern));
                }
            }
            return errorMessages;
        }
    }

    private static final class NotEmptyValidator extends JobParameterValidator {
        private static final long serialVersionUID = 7555044459587835922L;

        @Override
        public List<String> validate(final JobParameter jobParameter) {
            final List<String> errorMessages = new ArrayList<String>();
            if (StringUtils.isEmpty(jobParameter.getValue())) {
                errorMessages.add(String.format("Der Parameter darf nicht leer sein."));
            }
            return errorMessages;
        }
    }

    private static final class TypeValidator extends JobParameterValidator {
        private static final long serialVersionUID = -7344262682630853364L;

        @Override
        public List<String> validate(final JobParameter jobParameter) {
            final List<String> errorMessages = new ArrayList<String>();
            if (!StringUtils.isEmpty(jobParameter.getValue())) {
                try {
                    jobParameter.getObjectValue();
                } catch (final Exception e) {
                    errorMessages.add(String.format("Der Parameter entspricht nicht dem definierten Typ (%s).", jobParameter.getTypeName()));
                }
            }
            return errorMessages;
        }
    }
}
