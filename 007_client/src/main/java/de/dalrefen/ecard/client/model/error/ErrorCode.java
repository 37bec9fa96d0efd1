/*
 * A fixed set of outcomes, each pairing the number a process returns with a German description.
 * getErrorCodeByID maps a number back to its code, and printHelp lists every code.
 */
package de.dalrefen.ecard.client.model.error;

import java.io.PrintStream;

/**
 * Outcome of a signer run; the return code is what the command-line callers exit with.
 */
public enum ErrorCode
{
	OK(0, "Verarbeitung erfolgreich"),
	ILLEGAL_PARAM(1, "Unzulaessiger Parameter"),
	MISSING_PARAM(2, "Fehlender Parameter"),
	WEBSERVICE_NOT_REACHABLE(3, "Der Signer-Webservice ist nicht erreichbar"),
	PROCESS_FAILED(4, "Die Verarbeitung ist fehlgeschlagen"),
	NO_LICENCE(5, "Keine Lizenz fuer diese Funktion"),
	FILE_ERROR(6, "Datei kann nicht gelesen oder geschrieben werden"),
	SIGN_SERVICE_NOT_CONFIGURED(7, "Signaturdienst ist nicht konfiguriert"),
	AUTH_SERVICE_NOT_CONFIGURED(8, "Authentisierungsdienst ist nicht konfiguriert"),
	SIGN_SERVICE_ERROR(9, "Fehler des Signaturdienstes"),
	UNKNOWN(99, "Unbekannter Fehler");

	private final int returnCode;

	private final String description;

	ErrorCode(int returnCode, String description)
	{
		this.returnCode = returnCode;
		this.description = description;
	}

	public int getReturnCode()
	{
		return returnCode;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * @return the code with this return code, UNKNOWN for any other number
	 */
	public static ErrorCode getErrorCodeByID(int id)
	{
		// A linear search over all values. Numbers without an entry, e.g. 10, give UNKNOWN (99),
		// and 0 gives OK.
		for (ErrorCode code : values())
		{
			if (code.returnCode == id)
			{
				return code;
			}
		}
		return UNKNOWN;
	}

	public static void printHelp(PrintStream out)
	{
		out.println("Return codes:");
		for (ErrorCode code : values())
		{
			// Prints one line per code, e.g. "  2 MISSING_PARAM : Fehlender Parameter".
			out.println("  " + code.returnCode + " " + code.name() + " : " + code.description);
		}
	}
}
