package de.garrinor.domain.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the legacy system: id is the user SID, the domain is the mandant.
 */
@Getter
@Setter
public class User implements Serializable {

	private static final long serialVersionUID = 8061283725040218871L;

	private String id;
	private String name;
	private String password;
	private boolean ldapUser;
	private Domain domain;
	private List<String> roles = new ArrayList<>();
	private boolean isFakedDomain;

	public void setIsFakedDomain(boolean isFakedDomain) {
		this.isFakedDomain = isFakedDomain;
	}

	/**
	 * "DOMAIN\name", or the name alone without a domain.
	 */
	public String getQualifiedName() {
		return domain != null && domain.getName() != null ? domain.getName() + "\\" + name : name;
	}
}
