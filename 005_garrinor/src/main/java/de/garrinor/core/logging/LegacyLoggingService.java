package de.garrinor.core.logging;

import de.garrinor.domain.auth.User;

@Deprecated
public interface LegacyLoggingService {

    void info(String subCategory, String message);

    void info(String subCategory, String message, String component);

    void info(String subCategory, String message, String component, User user);

    void info(String subCategory, String message, String component, User user, String details);

    void info(String subCategory, String message, String component, User user, String details, String parameter1, String parameter2);


    void warn(String subCategory, String message);

    void warn(String subCategory, String message, String component);

    void warn(String subCategory, String message, String component, User user);

    void warn(String subCategory, String message, String component, User user, String details);

    void warn(String subCategory, String message, String component, User user, String details, String parameter1, String parameter2);


    void error(String subCategory, String message);

    void error(String subCategory, String message, String component);

    void error(String subCategory, String message, String component, User user);

    void error(String subCategory, String message, String component, User user, String details);

    void error(String subCategory, String message, String component, User user, String details, String parameter1, String parameter2);


    void custom(int type, String subCategory, String message, String component, User user, String url, String queryString, String referrer, String userAgent, String ipAddress, String requestDuration, String countryCode, int type1, int type2, int type3, int type4, String parameterStr1, String parameterStr2, String parameterStr3, String parameterStr4, int level);
}
