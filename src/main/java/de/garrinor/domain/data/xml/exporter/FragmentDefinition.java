/*
 * Groups an export's fragments with optional pre- and post-processing statements and the protocol
 * entries for begin, end and error. Only the service user credentials can be changed after
 * construction.
 */
package de.garrinor.domain.data.xml.exporter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class FragmentDefinition {

	private StatementType preProcessing;
	private StatementType postProcessing;
	private List<Fragment> fragments;
	private Protocol beginProtocolEntry;
	private Protocol endProtocolEntry;
	private Protocol errorProtocolEntry;

	@Setter
	private String serviceUserName;
	@Setter
	private String serviceUserPassword;

	/**
	 * Stores the given list reference as passed, without copying it, so later changes made through
	 * the caller's list show up here.
	 */
	public FragmentDefinition(StatementType preProcessing,
			StatementType postProcessing, List<Fragment> fragments,
			Protocol beginProtocolEntry, Protocol endProtocolEntry,
			Protocol errorProtocolEntry) {
		this.preProcessing = preProcessing;
		this.postProcessing = postProcessing;
		this.fragments = fragments;
		this.beginProtocolEntry = beginProtocolEntry;
		this.endProtocolEntry = endProtocolEntry;
		this.errorProtocolEntry = errorProtocolEntry;
	}

}
