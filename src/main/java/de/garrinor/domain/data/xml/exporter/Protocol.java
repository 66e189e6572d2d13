package de.garrinor.domain.data.xml.exporter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One protocol entry template of a fragment definition: the message is an MVEL template, the
 * counts are MVEL expressions.
 */
@Getter
@AllArgsConstructor
public class Protocol {

	private String message;
	private String messageCode;
	private String remark;
	private String info1;
	private String info2;
	private String info3;
	private String info4;
	private String count1;
	private String count2;
	private String count3;
	private String count4;

}
