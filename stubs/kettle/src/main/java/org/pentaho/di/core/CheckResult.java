// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

/**
 * One remark of a step's design-time check.
 */
public class CheckResult implements CheckResultInterface {

	private final int type;
	private final String text;
	private final StepMeta sourceStep;

	public CheckResult(int type, String text, StepMeta sourceStep) {
		this.type = type;
		this.text = text;
		this.sourceStep = sourceStep;
	}
}
