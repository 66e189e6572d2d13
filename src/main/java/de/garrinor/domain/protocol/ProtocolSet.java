package de.garrinor.domain.protocol;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the protocol (VIS_D91). groupId is the reference code that the entries of one
 * protocol share; lfdNr their running number.
 */
@Getter
@Setter
public class ProtocolSet implements Serializable {

	private static final long serialVersionUID = -1622880938071346470L;

	private String id;
	private int mlevel;
	private String code;
	private String message;
	private String remark;
	private String info1;
	private String info2;
	private String info3;
	private String info4;
	private int count1;
	private int count2;
	private int count3;
	private int count4;
	private String refId;
	private String refTable;
	private String refObj;
	private String groupId;
	private String refCode0;
	private int lfdNr;
	private Date createdDate;
	private String createdBy;
	private String mandant;
	private int tvLvl;
	private String filename;

	public String getFormattedCreatedDate() {
		return createdDate != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(createdDate) : "";
	}
}
