// Subversive stand-in (stubs/subversive): a numbered revision, as svn's -r option takes it.
package org.eclipse.team.svn.core.connector;

public class SVNRevision {
	private final long number;

	private SVNRevision(long number) {
		this.number = number;
	}

	public static SVNRevision fromNumber(long number) {
		return new SVNRevision(number);
	}

	@Override
	public String toString() {
		return String.valueOf(number);
	}
}
