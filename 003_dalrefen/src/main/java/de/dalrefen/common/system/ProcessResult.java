/*
 * Holds a finished child process together with its exit value and the output text chosen for it,
 * and formats all three as a multi-line string through toString.
 */
package de.dalrefen.common.system;

import de.dalrefen.common.StringRepresentable;

public class ProcessResult implements StringRepresentable {
	private Process process = null;

	private int exitValue = 0;

	private String output = null;

	/**
	 * @return the process
	 */
	public Process getProcess() {
		return this.process;
	}

	/**
	 * @return the exitValue
	 */
	public int getExitValue() {
		return this.exitValue;
	}

	/**
	 * @return the output
	 */
	public String getOutput() {
		return this.output;
	}

	public ProcessResult(final Process process, final int exitValue, final String output) {
		this.process = process;
		this.exitValue = exitValue;
		this.output = output;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuffer result = new StringBuffer();
		// Starts with Object's class-name-and-hash form, then adds one labelled line per field,
		// with the output on the lines after its label.
		result.append(super.toString());
		result.append("\n  process: " + this.process + "\n");
		result.append("exitValue: " + this.exitValue + "\n");
		result.append("   output:\n" + this.output + "\n");
		return result.toString();
	}
}
