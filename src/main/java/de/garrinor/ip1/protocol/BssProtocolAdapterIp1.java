/*
 * Protocol adapter that writes every entry twice: first as a row in the legacy table VIS_D91
 * through JDBC, then through the base adapter. The two custom overloads accept either BSS levels
 * or integer levels and convert between them with ProtocolLevelConverterIp1. localProtocolActive
 * controls two things. It decides whether the legacy row stores user and domain names or numeric
 * ids, and its inverse is passed as the legacy flag to the repository reads. afterPropertiesSet
 * must run before writes, because it reads the JNDI flag for the append hint.
 */
package de.garrinor.ip1.protocol;

import de.garrinor.bss.adapter.BssProtocolAdapterBase;
import de.garrinor.bss.adapter.BssProtocolEntryLevel;
import de.garrinor.bss.adapter.ProtocolEntryFilter;
import de.garrinor.core.logging.LegacyLoggingService;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.protocol.ProtocolSet;
import de.garrinor.ip1.persistence.repositories.ProtocolSetRepository;
import de.garrinor.utils.GarrinorStringUtils;
import de.garrinor.utils.GarrinorUtils;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jndi.JndiTemplate;

/**
 * Protocol adapter that additionally writes entries to the legacy protocol table.
 */
public class BssProtocolAdapterIp1 extends BssProtocolAdapterBase implements InitializingBean,
		LegacyLoggingService {

	/**
	 * Injected through the autowired setter below and used for every legacy insert.
	 */
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private JndiTemplate jndiTemplate;
	@Autowired
	private ProtocolSetRepository protocolSetRepository;
	/**
	 * Stays false unless afterPropertiesSet reads true from JNDI; when true, the insert carries
	 * the APPEND hint.
	 */
	private boolean appendModeActive = false;
	/**
	 * Read from the localProtocolActive property; true means names go into the user columns and
	 * the repository reads get false as their legacy flag.
	 */
	@Value("${localProtocolActive}")
	private boolean localProtocolActive;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public boolean isAppendModeActive() {
		return appendModeActive;
	}

	public boolean isLocalProtocolActive() {
		return localProtocolActive;
	}

	public void setLocalProtocolActive(boolean isLocalProtocolActive) {
		this.localProtocolActive = isLocalProtocolActive;
	}
	
	/**
	 * The legacy row is written before the base entry. If jdbcTemplate.update throws, which it
	 * does with unchecked exceptions, the base entry is never written.
	 */
	@Override
	public void custom(final BssProtocolEntryLevel errorLevel, final String groupId, final String message, final String remark, final User user, final String parentId,
			final String customData, final String customDataSource, final String info1, final String info2, final String info3, final String info4,
			final int count1, final int count2, final int count3, final int count4, final String parentTable, final String parentObject, final String referenceCode,
			final String referenceCode0, final int indexNumber, boolean isDetailEntry) {
		// WARNING becomes 2, ERROR becomes 4, and anything else, including INFO, becomes 1.
		int elevel = ProtocolLevelConverterIp1.convertToIp1ProtocolLevel(errorLevel);
		interalWriteProtocolEntry(elevel, groupId, message, remark, user, parentId, customData, customDataSource, info1, info2, info3, info4,
				count1, count2, count3, count4, parentTable, parentObject, referenceCode, referenceCode0, indexNumber, isDetailEntry);
		super.custom(errorLevel, groupId, message, remark, user, parentId, customData, customDataSource, info1, info2, info3, info4,
				count1, count2, count3, count4, parentTable, parentObject, referenceCode, referenceCode0, indexNumber, isDetailEntry);
	}

	private static final Logger log = LoggerFactory.getLogger(BssProtocolAdapterIp1.class);

	/**
	 * MessageFormat fills placeholder 0 with extra column names, 1 with matching value markers and
	 * 2 with an optional hint, leaving 25 bound parameters without the file columns. The template
	 * must stay free of apostrophes, because MessageFormat treats them as quoting.
	 */
	private final String insertLogEntryStatement = "INSERT {2} INTO VIS_D91 (ID, MLEVEL, CODE, BEZ, BEM, " +
			"INFO_1, INFO_2, INFO_3, INFO_4, COUNT_1, COUNT_2, COUNT_3, COUNT_4, REF_ID, " +
			"REF_TABLE, REF_OBJ, REF_CODE, REF_CODE0, REF_LFDNR, UPD_DATE, INS_DATE, TV_LVL, " +
			"UPD_USER, INS_USER, MANDANT {0}) " +
			"VALUES (?, ?, ?, ?, ?, " +
			"?, ?, ?, ?, ?, " +
			"?, ?, ?, ?, ?, " +
			"?, ?, ?, ?, ?, " +
			"?, ?, ?, " +
			"?, ? {1})";


	/**
	 * Builds the statement for this entry, then binds every value through a
	 * PreparedStatementSetter that JdbcTemplate calls with the prepared statement.
	 */
	private void interalWriteProtocolEntry(final int errorLevel, final String groupId, final String message, final String remark, final User user, final String parentId,
			final String customData, final String customDataSource, final String info1, final String info2, final String info3, final String info4,
			final int count1, final int count2, final int count3, final int count4, final String parentTable, final String parentObject, final String referenceCode,
			final String referenceCode0, final int indexNumber, boolean isDetailEntry) {
		final boolean isCustomDataNotEmpty = StringUtils.isNotEmpty(customData);

		// For example, customData "abc" adds FILECONTENT and FILENAME plus two markers, giving 27
		// parameters. A null or empty value adds neither, so parameters 26 and 27 are never bound.
		final String baseStatement = MessageFormat.format(insertLogEntryStatement, isCustomDataNotEmpty ? ", FILECONTENT, FILENAME" : "",
				isCustomDataNotEmpty ? ", ?, ?" : "", isAppendModeActive() ? "/*+ APPEND*/" : "");
		jdbcTemplate.update(baseStatement, new PreparedStatementSetter() {

			public void setValues(final PreparedStatement ps) throws SQLException {

				// Each row gets a new UUID as its ID.
				ps.setString(1, GarrinorUtils.generateUuid());
				ps.setInt(2, errorLevel);
				// groupId and message pass through assureMaximumLength with 128, the info fields
				// with 256, and the reference fields with the widths shown. remark is bound
				// unchanged.
				ps.setString(3, GarrinorStringUtils.assureMaximumLength(groupId, 128));
				ps.setString(4, GarrinorStringUtils.assureMaximumLength(message, 128));
				ps.setString(5, remark);
				ps.setString(6, GarrinorStringUtils.assureMaximumLength(info1, 256));
				ps.setString(7, GarrinorStringUtils.assureMaximumLength(info2, 256));
				ps.setString(8, GarrinorStringUtils.assureMaximumLength(info3, 256));
				ps.setString(9, GarrinorStringUtils.assureMaximumLength(info4, 256));
				ps.setInt(10, count1);
				ps.setInt(11, count2);
				ps.setInt(12, count3);
				ps.setInt(13, count4);
				// After the length check, a null or empty parentId is stored as "-1".
				ps.setString(14, StringUtils.defaultIfEmpty(GarrinorStringUtils.assureMaximumLength(parentId, 32), "-1"));
				ps.setString(15, GarrinorStringUtils.assureMaximumLength(parentTable, 50));
				ps.setString(16, GarrinorStringUtils.assureMaximumLength(parentObject, 100));
				ps.setString(17, GarrinorStringUtils.assureMaximumLength(referenceCode, 32));
				ps.setString(18, GarrinorStringUtils.assureMaximumLength(referenceCode0, 32));

				ps.setInt(19, indexNumber);
				// UPD_DATE and INS_DATE each get the current time from separate Date objects.
				ps.setTimestamp(20, new java.sql.Timestamp(new Date().getTime()));
				ps.setTimestamp(21, new java.sql.Timestamp(new Date().getTime()));
				// TV_LVL is 1 for detail entries and 0 otherwise.
				ps.setInt(22, isDetailEntry ? 1 : 0);

				// In local mode, names of at most 50 characters are stored. Otherwise only ids
				// that pass StringUtils.isNumeric are stored, for example "42" stays and "a7"
				// becomes "-1". In commons-lang 2 an empty id also passes that check.
				if (localProtocolActive) {
					ps.setString(23, user != null ? GarrinorStringUtils.assureMaximumLength(user.getName(), 50) : "-1");
					ps.setString(24, user != null ? GarrinorStringUtils.assureMaximumLength(user.getName(), 50) : "-1");
					// The domain column falls back to "-1" when the user, its domain or the domain
					// name is null.
					ps.setString(25, user != null && user.getDomain() != null
							&& user.getDomain().getName() != null ? GarrinorStringUtils.assureMaximumLength(user
							.getDomain().getName(), 50) : "-1");
				} else {
					ps.setString(23, user != null && StringUtils.isNumeric(user.getId()) ? user.getId() : "-1");
					ps.setString(24, user != null && StringUtils.isNumeric(user.getId()) ? user.getId() : "-1");
					ps.setString(
							25,
							user != null && user.getDomain() != null
									&& StringUtils.isNumeric(user.getDomain().getId()) ? user.getDomain().getId() : "-1");
				}

				// Parameters 26 and 27 exist only when the template got the file columns. The CLOB
				// is passed as a stream, so the driver creates and frees any LOB it needs.
				if (isCustomDataNotEmpty) {
					// A failure while binding the CLOB is logged and not rethrown, and parameter
					// 27 is still bound.
					try {
						ps.setClob(26, new StringReader(customData));
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}

					ps.setString(27, customDataSource);
				}
			}
		});

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after injection, so jndiTemplate is set by the time it is used here.
		useTraceLevelForLogging = true;
		try {
			// A missing entry, a non-Boolean value or a null value all throw here and are caught
			// below, leaving the flag false.
			appendModeActive = (Boolean) jndiTemplate.lookup("java:comp/env/statementMonitoring/activateAppendMode");
		} catch (Exception e) {
			// append mode stays off if the JNDI entry cannot be read
		}
	}
	
	/**
	 * Passes every filter through unchanged and adds the inverse of localProtocolActive as the
	 * legacy flag.
	 */
	public Page<ProtocolSet> findAll(final Pageable pageable, final String[] codeFilters, final int mlevel,
			final DateTime dateFrom, final DateTime dateTo, final String searchText, final String groupId,
			final ProtocolEntryFilter protocolEntryFilter) {
		return protocolSetRepository.findAll(pageable, codeFilters, mlevel, dateFrom, dateTo, searchText, groupId,
				protocolEntryFilter, !localProtocolActive);
	}

	/**
	 * Same legacy flag rule as findAll.
	 */
	public ProtocolSet findById(final String id) {
		return protocolSetRepository.findOne(id, !localProtocolActive);
	}
	
	/**
	 * The legacy row stores the integer level as given, for example 3 stays 3, while the base
	 * adapter receives the converted level, which is INFO for 3. Both writes use false for
	 * isDetailEntry.
	 */
	@Override
	public void custom(final int errorLevel, final String groupId, final String message, final String remark, final User user, final String parentId,
			final String customData, final String customDataSource, final String info1, final String info2, final String info3, final String info4,
			final int count1, final int count2, final int count3, final int count4, final String parentTable, final String parentObject, final String referecenCode,
			final String referecenCode0, final int indexNumber) {
	
		interalWriteProtocolEntry(errorLevel, groupId, message, remark, user, parentId, customData, customDataSource, info1, info2, info3, info4, count1, count2, count3, count4, parentTable,
				parentObject, referecenCode, referecenCode0, indexNumber, false);
		super.custom(ProtocolLevelConverterIp1.convertToBssProtocolLevel(errorLevel), groupId, message, remark, user, parentId, customData, customDataSource, info1, info2,
				info3, info4, count1, count2, count3, count4, parentTable, parentObject, referecenCode, referecenCode0, indexNumber, false);
		
	}


}
