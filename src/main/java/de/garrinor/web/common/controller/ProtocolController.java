/*
 * Runs the protocol tab: a page shell, a JSON data endpoint for a jsGrid table, and a detail page
 * for each entry. Each request builds the list of context ids the authorization adapter permits
 * for the current user, plus "WEB". A data request whose filter code is not in that list gets an
 * empty result, and a detail page throws AccessDeniedException unless the entry's code starts with
 * a permitted id. The last accepted filter code is kept in the HTTP session and preselected when
 * the page is shown again.
 */
package de.garrinor.web.common.controller;

import de.garrinor.bss.adapter.BssAuthorizationAdpater;
import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.bss.adapter.ProtocolEntryFilter;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.jsgrid.JSGridDTO;
import de.garrinor.domain.protocol.ProtocolSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ProtocolController extends ControllerBase {

	private static final String PROTOCOL_TAB = "protocol";
	/**
	 * A sentinel value: processFilterCode turns it into null instead of a prefix pattern, and
	 * showProtInfo lets it match any entry code.
	 */
	private static final String KEIN_VERFAHRENS_FILTER = "Kein Filter";

	private static final Logger log = LoggerFactory.getLogger(ProtocolController.class);

	@Autowired
	private BssProtocolAdapter bssProtocolAdapter;

	@Autowired
	private BssAuthorizationAdpater bssAuthorizationAdpater;

	/**
	 * Defaults to 7; the page's initial dateFrom is this many days before the current time.
	 */
	@Value("${protocolFilterTimespanDays:7}")
	private Integer protocolFilterTimespanDays;

	public ProtocolController() {
		controllerTabName = PROTOCOL_TAB;
	}

	@RequestMapping("/protocol")
	public ModelAndView showProtocol(HttpServletRequest request) {

		ModelAndView mav = new ModelAndView();
		mav.setViewName("protocol");

		String filterCode = null;

		// getData writes this session attribute only for accepted codes; when it is absent or
		// empty, the first permitted code is used.
		String sessionFilterCode = (String) request.getSession().getAttribute("protocolFilterCode");
		if (StringUtils.isNotEmpty(sessionFilterCode)) {
			filterCode = sessionFilterCode;
		}

		mav.addObject("dateFrom", DateTime.now().minusDays(protocolFilterTimespanDays).toString("dd.MM.yyyy"));
		mav.addObject("mlevels", getDefaultMLevelEntries());

		User u = SecurityContextHelper.getUserFromSecurityContext();
		List<String> permittedFilterCodes = bssAuthorizationAdpater.listPermittedContextIdsForProtocolFilter(u);
		// "WEB" is appended after the adapter's ids, so get(0) below always finds an element, even
		// when the adapter permits nothing; the returned list must be modifiable.
		permittedFilterCodes.add("WEB");
		mav.addObject("filterCodes", permittedFilterCodes);
		mav.addObject("filterCode", filterCode != null ? filterCode : permittedFilterCodes.get(0));

		addDefaults(mav);
		return mav;
	}

	/**
	 * Appends "%" to the code, e.g. "ABC" becomes {"ABC%"}; the sentinel gives null.
	 */
	private String[] processFilterCode(String filterCode) {

		if (StringUtils.equals(filterCode, KEIN_VERFAHRENS_FILTER)) {
			return null;
		} else {
			return new String[] { filterCode + "%" };
		}
	}


	@RequestMapping("/protocol/info/{id}")
	public ModelAndView showProtInfo(@PathVariable String id) {

		ModelAndView mav = new ModelAndView();
		mav.setViewName("protocol/info");

		ProtocolSet ps = bssProtocolAdapter.findById(id);
		List<String> permittedFilterCodes = bssAuthorizationAdpater
				.listPermittedContextIdsForProtocolFilter(SecurityContextHelper.getUserFromSecurityContext());
		permittedFilterCodes.add("WEB");
		// Allowed when the entry exists and its code starts with some permitted id, e.g. code
		// "ABC-1" with permitted "ABC", or when the sentinel is permitted. An unknown id throws
		// the same exception as a forbidden one.
		if (ps == null || permittedFilterCodes.stream().noneMatch(
				c -> StringUtils.equals(c, KEIN_VERFAHRENS_FILTER) || StringUtils.startsWith(ps.getCode(), c))) {
			throw new AccessDeniedException("Protocol entry " + id + " is not among the permitted context ids.");
		}

		mav.addObject("ps", ps);

		if (StringUtils.isNotBlank(ps.getGroupId())) {
			// Loads at most 2000 entries of the group, oldest first; entries beyond that are not
			// shown.
			PageRequest pr = new PageRequest(0, 2000, new Sort(Sort.Direction.ASC, "createdDate"));
			Page<ProtocolSet> p = bssProtocolAdapter.findAll(pr, null, 0, null, null, null, ps.getGroupId(),
					ProtocolEntryFilter.NONE);
			mav.addObject("protocolList", p.getContent());
		} else {
			mav.addObject("protocolList", new ArrayList<>());
		}

		if (StringUtils.isNotEmpty(ps.getRemark())) {
			// The remark is split into lines for the view.
			mav.addObject("bemLines", ps.getRemark().split("\n"));
		}

		addDefaults(mav);

		return mav;

	}

	/**
	 * Serves the jsGrid request and returns the total count together with one page of entries.
	 */
	@RequestMapping("/protocol/data")
	public @ResponseBody JSGridDTO<ProtocolSet> getData(HttpServletRequest request,
			@RequestParam("pageIndex") int pageIndex, @RequestParam("pageSize") int pageSize,
			@RequestParam(name = "sortField", required = false) String sortField,
			@RequestParam(name = "sortOrder", required = false) String sortOrder,
			@RequestParam(name = "searchText", required = false) String searchText,
			@RequestParam(name = "filterCode", required = false) String filterCode,
			@RequestParam(name = "mlevel", required = false) String mlevel,
			@RequestParam(name = "dateFrom", required = false) String dateFrom,
			@RequestParam(name = "dateTo", required = false) String dateTo,
			@RequestParam(name = "rootEntries", required = false) Boolean rootEntries

	) throws IOException {

		JSGridDTO<ProtocolSet> result = new JSGridDTO<>();

		User u = SecurityContextHelper.getUserFromSecurityContext();
		List<String> permittedFilterCodes = bssAuthorizationAdpater.listPermittedContextIdsForProtocolFilter(u);
		permittedFilterCodes.add("WEB");
		// Here the code must equal a permitted id exactly; a prefix match is not enough.
		if (filterCode == null || !permittedFilterCodes.contains(filterCode)) {
			log.debug("Filter code is not among the permitted context ids.");
			result.setItemsCount(0L);
			result.setData(new ArrayList<ProtocolSet>());
			return result;
		}

		// Stored only after the check, so showProtocol can only preselect codes that were
		// accepted.
		request.getSession().setAttribute("protocolFilterCode", filterCode);

		// The grid's display column "formattedCreatedDate" and a missing field both map to sorting
		// by createdDate and then lfdNr.
		String sortFieldValue = (sortField == null || StringUtils.equals(sortField, "formattedCreatedDate"))
				? "createdDate,lfdNr" : sortField;

		// Anything other than exactly "asc", including null, sorts descending.
		Sort.Direction sortDirection = (sortOrder == null || !StringUtils.equals(sortOrder, "asc")) ? Sort.Direction.DESC
				: Sort.Direction.ASC;

		int mLevelInt = 0;
		try {
			// A missing or non-numeric level stays 0, the code of the "Alle" entry.
			mLevelInt = Integer.parseInt(mlevel);
		} catch (Exception e) {
			log.debug("Conversion of mlevel Value to Int failed.");
		}

		DateTime checkedDateFrom = null;
		try {
			// A missing or unparseable date leaves its bound null.
			checkedDateFrom = DateTime.parse(dateFrom, DateTimeFormat.forPattern("dd.MM.yyyy"));
		} catch (Exception e) {
			log.debug("Conversion of dateFrom Value to DateTime failed.");
		}
		DateTime checkedDateTo = null;
		try {
			checkedDateTo = DateTime.parse(dateTo, DateTimeFormat.forPattern("dd.MM.yyyy"));
		} catch (Exception e) {
			log.debug("Conversion of dateTo Value to DateTime failed.");
		}

		// jsGrid page indexes start at 1 and PageRequest pages start at 0, so pageIndex 1 becomes
		// page 0.
		PageRequest pr = new PageRequest(pageIndex - 1, pageSize, new Sort(sortDirection, sortFieldValue.split(",")));
		Page<ProtocolSet> p = bssProtocolAdapter.findAll(pr, processFilterCode(filterCode), mLevelInt, checkedDateFrom,
				checkedDateTo, searchText, null,
				Boolean.TRUE.equals(rootEntries) ? ProtocolEntryFilter.ALL_ROOT_ENTRIES : ProtocolEntryFilter.NONE);
		result.setItemsCount(p.getTotalElements());
		result.setData(p.getContent());

		return result;
	}

	/**
	 * A name/code pair for the level selection shown on the protocol page; as an inner class, each
	 * instance belongs to a controller instance.
	 */
	public class MLevelEntry {

		private String name;
		private String code;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public MLevelEntry(String name, String code) {
			this.name = name;
			this.code = code;
		}

	}

	/**
	 * The codes "0", "2" and "4" are the strings getData parses into mlevel.
	 */
	private List<MLevelEntry> getDefaultMLevelEntries() {
		ArrayList<MLevelEntry> l = new ArrayList<>();
		l.add(new MLevelEntry("Alle", "0"));
		l.add(new MLevelEntry("Warnung", "2"));
		l.add(new MLevelEntry("Fehler", "4"));

		return l;
	}

}
