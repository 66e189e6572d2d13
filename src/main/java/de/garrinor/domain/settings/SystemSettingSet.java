package de.garrinor.domain.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The settings of one module (Verfahren) with its parameters.
 */
@Getter
@Setter
public class SystemSettingSet implements Serializable {

	private static final long serialVersionUID = -6150062424937372071L;

	private String id;
	private String code;
	private List<SystemSettingParameter> parameters = new ArrayList<>();
}
