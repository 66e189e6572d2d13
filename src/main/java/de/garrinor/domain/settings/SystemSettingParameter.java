package de.garrinor.domain.settings;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One parameter of a system setting with its value (Wert).
 */
@Getter
@Setter
public class SystemSettingParameter implements Serializable {

	private static final long serialVersionUID = 5148329571150813906L;

	private String id;
	private String code;
	private String value;
}
