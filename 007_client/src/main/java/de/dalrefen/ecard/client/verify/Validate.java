/*
 * Runs the verify process. It collects the documents named in the process settings, loads the
 * trusted certificates of the settings into one validator configuration, then validates each
 * document in turn and writes an indented text report for it. The exit code tells success or the
 * kind of failure. The first exception ends the run, and reports written before it stay.
 */
package de.dalrefen.ecard.client.verify;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.docs.ByteArrayDocument;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validation.Configuration;
import de.drariren.csl.validation.SignatureValidator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The verify process: its file selection step is licensed under process/verify/sourcefolder. Each
 * document of the process settings (a folder stands for its files, a file URL for its file) is
 * validated through the validation core, trusting the certificates of the settings, and its result
 * written to {@code <file name>.verify.txt} in the target folder.
 */
public class Validate extends AbstractWebProcess
{
	private static final Logger LOG = LogManager.getLogger(Validate.class);

	/**
	 * the trust anchors' certificate files (DER or PEM) of the step addTrustedCertificate:
	 * addTrustedCertificate/certificate/_0, _1, ...
	 */
	public static final String TRUSTED_CERTIFICATES = StepName.addTrustedCertificate.name() + "/certificate";

	public Validate(SignerProperties props)
	{
		super(props, "verify");
	}

	@Override
	protected List<String> getLicensedFunctions()
	{
		return licensed("process/verify/sourcefolder");
	}

	@Override
	protected int run(List<String> licensedFunctions)
	{
		try
		{
			XMLProperties settings = getSettings();
			List<Path> files = sourceFiles(getList(settings, FILES));
			// A list that names nothing, or only empty folders, stops the run with the first list
			// entry reported as missing.
			if (files.isEmpty())
			{
				throw new SignerException(ErrorCode.MISSING_PARAM, FILES + "/_0", null);
			}
			Configuration configuration = new Configuration();
			// All certificates are added before the validator is built, since it receives the
			// configuration when constructed.
			for (String certificate : getList(settings, TRUSTED_CERTIFICATES))
			{
				configuration.getTrustedCertificates().add(readCertificate(certificate));
			}
			SignatureValidator validator = new SignatureValidator(configuration);
			for (Path file : files)
			{
				// Each file is read whole into memory; its bare file name becomes the document
				// name on the first line of its report.
				ByteArrayDocument doc = new ByteArrayDocument(Files.readAllBytes(file));
				doc.setName(file.getFileName().toString());
				ObjectValidationResult result = validator.validate(new SimpleSignedData(doc), null);
				StringBuilder report = new StringBuilder();
				write(result, "", report);
				// The report is named after the source file, e.g. a.pdf gives a.pdf.verify.txt, in
				// the folder getTargetFile picks.
				Files.writeString(getTargetFile(settings, file.toFile(), file.getFileName() + ".verify.txt").toPath(), report, StandardCharsets.UTF_8);
				LOG.info("{}: {}", file, result.getTotalResult());
			}
			return ErrorCode.OK.getReturnCode();
		}
		catch (SignerException e)
		{
			LOG.error("verify: {}", e.getMessage(), e);
			return e.getErrorCode().getReturnCode();
		}
		catch (IOException | RuntimeException e)
		{
			// I/O and runtime failures, such as a missing source file, map to FILE_ERROR; any
			// other exception, e.g. from reading a certificate, maps to PROCESS_FAILED.
			LOG.error("files can't be verified: {}", e.getMessage(), e);
			return ErrorCode.FILE_ERROR.getReturnCode();
		}
		catch (Exception e)
		{
			LOG.error("validation can't start: {}", e.getMessage(), e);
			return ErrorCode.PROCESS_FAILED.getReturnCode();
		}
	}

	/**
	 * @return the source files, a folder giving its files and a file URL its file
	 */
	private static List<Path> sourceFiles(List<String> sources) throws IOException
	{
		List<Path> files = new ArrayList<>();
		for (String source : sources)
		{
			// Sources starting with file: are parsed as URIs, anything else as a plain path.
			Path path = source.startsWith("file:") ? Paths.get(URI.create(source)) : new File(source).toPath();
			// A folder adds only the regular files directly inside it, sorted by path; subfolders
			// are not entered. Anything else is added as given, even if it does not exist, and
			// then fails when it is read.
			if (Files.isDirectory(path))
			{
				try (Stream<Path> s = Files.list(path))
				{
					s.filter(Files::isRegularFile).sorted().forEach(files::add);
				}
			}
			else
			{
				files.add(path);
			}
		}
		return files;
	}

	/**
	 * Writes one line per object (name, type and total result) and one line per signature with its
	 * value and certificate checks. It then recurses into included objects two spaces deeper, so
	 * nesting shows as indentation.
	 */
	private static void write(ObjectValidationResult result, String indent, StringBuilder report)
	{
		report.append(indent).append(result.getObjectName()).append(' ').append(result.getObjectTypeID()).append(' ')
			.append(text(result.getTotalResult())).append('\n');
		for (SignatureValidationResult signature : result.getSignatureValidationResult())
		{
			report.append(indent).append("  signature ").append(text(signature.getTotalResult())).append(", value ")
				.append(text(signature.getSignatureValueCheck())).append(", certificate ").append(text(signature.getSigningCertificateCheck()))
				.append('\n');
		}
		for (ObjectValidationResult included : result.getIncludedObjectValidationResult())
		{
			write(included, indent + "  ", report);
		}
	}

	private static String text(ValidationResult result)
	{
		// A missing result prints as "-"; otherwise the major result, followed by the minor one
		// when present.
		return result == null ? "-" : result.getMajor() + (result.getMinor() == null ? "" : " " + result.getMinor());
	}
}
