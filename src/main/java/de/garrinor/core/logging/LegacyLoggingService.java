/*
 * Deprecated logging contract with three severity levels plus one free-form entry point. For info,
 * warn and error there are five overloads each, and every overload extends the previous one in the
 * same order: component, then user, then details, then two extra parameters at once. The custom
 * method takes a numeric level and many separate text and integer fields instead of a fixed
 * message layout.
 */
package de.garrinor.core.logging;

import de.garrinor.domain.auth.User;

@Deprecated
public interface LegacyLoggingService {

    /**
     * Shortest form, with only a sub-category and a message and no component, user or details.
     */
    void info(String subCategory, String message);

    void info(String subCategory, String message, String component);

    void info(String subCategory, String message, String component, User user);

    void info(String subCategory, String message, String component, User user, String details);

    /**
     * Both trailing parameters come together, and no overload takes only one of them.
     */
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


    /**
     * Every argument is positional, and several neighbours share a type (four info strings, four
     * int counts, two reference codes), so swapped arguments still compile.
     */
    void custom(int level, String groupId, String message, String remark, User user, String parentId, String customData, String customDataSource, String info1, String info2, String info3, String info4, int count1, int count2, int count3, int count4, String parentTable, String parentObject, String referenceCode, String referenceCode0, int indexNumber);
}
