/*
 * Protocol adapter that stores nothing and finds nothing. custom formats the main fields of an
 * entry into one SLF4J line, at the entry's level or at trace. The info, warn and error overloads
 * each pass null for the arguments they lack, down to a seven-argument form. That form hands its
 * level to write, and write maps the legacy fields onto custom.
 */
package de.garrinor.bss.adapter;

import java.util.Collections;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

import de.garrinor.domain.auth.User;
import de.garrinor.domain.protocol.ProtocolSet;

/**
 * The basic protocol adapter: writes each entry to the log and keeps nothing, so it finds no
 * entries. The info, warn and error methods of the legacy logging service go through custom.
 */
public class BssProtocolAdapterBase implements BssProtocolAdapter {

	private static final Logger log = LoggerFactory.getLogger(BssProtocolAdapterBase.class);

	/** Entries are logged at trace level instead of their own level. */
	protected boolean useTraceLevelForLogging = false;

	/**
	 * Only group, message, remark, user, the four info fields, reference code and index number
	 * reach the log line; the other arguments do not appear in it.
	 */
	@Override
	public void custom(BssProtocolEntryLevel level, String groupId, String message, String remark, User user, String parentId,
			String customData, String customDataSource, String info1, String info2, String info3, String info4,
			int count1, int count2, int count3, int count4, String parentTable, String parentObject, String referenceCode,
			String referenceCode0, int indexNumber, boolean isDetailEntry) {
		String text = "[{}] {} {} (user: {}, info: {} {} {} {}, ref: {}/{})";
		// The array holds ten values for the ten placeholders of text, in the same order; a null
		// remark prints as empty and a null user as null.
		Object[] args = {groupId, message, remark != null ? remark : "", user != null ? user.getQualifiedName() : null,
				info1, info2, info3, info4, referenceCode, indexNumber};
		// The trace switch wins over the entry level, so with it set even ERROR entries go out at
		// trace.
		if (useTraceLevelForLogging) {
			log.trace(text, args);
		} else if (level == BssProtocolEntryLevel.ERROR) {
			log.error(text, args);
		} else if (level == BssProtocolEntryLevel.WARNING) {
			log.warn(text, args);
		} else {
			// INFO and a null level both end up here.
			log.info(text, args);
		}
	}

	@Override
	public ProtocolSet findById(String id) {
		// Nothing is kept, so no id is ever found.
		return null;
	}

	@Override
	public Page<ProtocolSet> findAll(Pageable pageable, String[] codeFilters, int mlevel, DateTime dateFrom, DateTime dateTo,
			String searchText, String groupId, ProtocolEntryFilter protocolEntryFilter) {
		// Always an empty page, whatever the pageable and filters.
		return new PageImpl<>(Collections.<ProtocolSet>emptyList());
	}

	/**
	 * Each shorter overload adds one null argument and calls the next longer one.
	 */
	public void info(String subCategory, String message) {
		info(subCategory, message, null);
	}

	public void info(String subCategory, String message, String component) {
		info(subCategory, message, component, null);
	}

	public void info(String subCategory, String message, String component, User user) {
		info(subCategory, message, component, user, null);
	}

	public void info(String subCategory, String message, String component, User user, String details) {
		info(subCategory, message, component, user, details, null, null);
	}

	public void info(String subCategory, String message, String component, User user, String details, String parameter1, String parameter2) {
		write(BssProtocolEntryLevel.INFO, subCategory, message, component, user, details, parameter1, parameter2);
	}

	public void warn(String subCategory, String message) {
		warn(subCategory, message, null);
	}

	public void warn(String subCategory, String message, String component) {
		warn(subCategory, message, component, null);
	}

	public void warn(String subCategory, String message, String component, User user) {
		warn(subCategory, message, component, user, null);
	}

	public void warn(String subCategory, String message, String component, User user, String details) {
		warn(subCategory, message, component, user, details, null, null);
	}

	public void warn(String subCategory, String message, String component, User user, String details, String parameter1, String parameter2) {
		write(BssProtocolEntryLevel.WARNING, subCategory, message, component, user, details, parameter1, parameter2);
	}

	public void error(String subCategory, String message) {
		error(subCategory, message, null);
	}

	public void error(String subCategory, String message, String component) {
		error(subCategory, message, component, null);
	}

	public void error(String subCategory, String message, String component, User user) {
		error(subCategory, message, component, user, null);
	}

	public void error(String subCategory, String message, String component, User user, String details) {
		error(subCategory, message, component, user, details, null, null);
	}

	public void error(String subCategory, String message, String component, User user, String details, String parameter1, String parameter2) {
		write(BssProtocolEntryLevel.ERROR, subCategory, message, component, user, details, parameter1, parameter2);
	}

	/**
	 * The sub category is the group, the details the remark; component and parameters go to the
	 * info fields.
	 */
	private void write(BssProtocolEntryLevel level, String subCategory, String message, String component, User user,
			String details, String parameter1, String parameter2) {
		// For example, info("Import", "done", "Reader") arrives here with group Import, message
		// done, null remark, null user and info1 Reader. It logs "[Import] done  (user: null,
		// info: Reader null null null, ref: null/0)" at info.
		custom(level, subCategory, message, details, user, null, null, null, component, parameter1, parameter2, null,
				0, 0, 0, 0, null, null, null, null, 0, false);
	}
}
