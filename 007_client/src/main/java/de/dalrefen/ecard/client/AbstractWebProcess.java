package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common part of the web edition's processes: the licence of the key providers the process may
 * use and the report of the return code to the return-code URL (setup property
 * {@value #RETURN_CODE_URL}, the code is sent as query parameter rc).
 */
public abstract class AbstractWebProcess implements ProcessInterface
{
	private static final Logger LOG = LogManager.getLogger(AbstractWebProcess.class);

	public static final String RETURN_CODE_URL = "signer.returncode.url";

	/** licence key suffixes of the key providers: card, software, software certificates, sign service, BNotK */
	private static final String[] KEY_PROVIDER_LICENCES = { "", "/software", "/certificate/software", "/signservice", "/BNotK" };

	protected final SignerProperties props;

	private final String processName;

	protected AbstractWebProcess(SignerProperties props, String processName)
	{
		this.props = props;
		this.processName = processName;
		try
		{
			Config.getInstance();
		}
		catch (RuntimeException re)
		{
			System.setProperty(Config.LICENCE_PROPERTY, System.getProperty(Config.LICENCE_PROPERTY, "/provider/signer/default_licence.xml"));
			Config.init(null, false);
		}
	}

	@Override
	public String getReturnCodeURL()
	{
		return props.getProperty(RETURN_CODE_URL);
	}

	/**
	 * @return the licence keys of the functions (by default the key providers) this process may use
	 */
	protected List<String> getLicensedFunctions()
	{
		String[] keys = new String[KEY_PROVIDER_LICENCES.length];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = "process/" + processName + "/key" + KEY_PROVIDER_LICENCES[i];
		}
		return licensed(keys);
	}

	/**
	 * @return those of the licence keys the licence grants for use in a process
	 */
	protected static List<String> licensed(String... keys)
	{
		ProductFunctions functions = Config.getInstance().getProductFunctions();
		List<String> result = new ArrayList<>();
		for (String key : keys)
		{
			if (functions.getLicence(key).useInProcess())
			{
				result.add(key);
			}
		}
		return result;
	}

	@Override
	public int process()
	{
		int rc;
		List<String> licensed = getLicensedFunctions();
		if (licensed.isEmpty())
		{
			String message = "No licence for process " + processName + ": the licensed functions (key providers) are off.";
			LOG.warn(message);
			System.out.println(message);
			rc = ErrorCode.NO_LICENCE.getReturnCode();
		}
		else
		{
			rc = run(licensed);
		}
		reportReturnCode(rc);
		return rc;
	}

	/**
	 * Runs the process with the licensed functions.
	 *
	 * @return the return code
	 */
	protected abstract int run(List<String> licensedFunctions);

	private void reportReturnCode(int rc)
	{
		String url = getReturnCodeURL();
		if (url == null || url.isEmpty())
		{
			return;
		}
		String target = url + (url.contains("?") ? "&" : "?") + "rc=" + rc;
		try (HttpResponse response = SignerValidationProcessor.getInstance().getHttpClient().get(URI.create(target), new HttpHeader[0]))
		{
			LOG.info("return code {} reported to {}: {}", rc, url, response.getStatus());
		}
		catch (IOException | IllegalArgumentException e)
		{
			LOG.error("return code {} can't be reported to {}", rc, url, e);
		}
	}
}
