/*
 * Adds keystore upload to the generic dynamic MBean. A JMX client sends keystore bytes, a type and
 * a password; the bytes are loaded into a KeyStore, and the names of its key entries become
 * readable as availableAliases. The raw data, type, password and loaded keystore stay in protected
 * fields for subclasses. getAttribute and invoke catch their own names case-insensitively and pass
 * everything else to the superclass.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

public abstract class GenericDynamicMBeanWithKeystoreUpload<T>
extends GenericDynamicMBean<T> {

	protected byte[] uploadedKeystoreData;
	protected char[] uploadedKeystorePassword;
	protected String uploadedKeystoreType;
	protected KeyStore uploadedKeystore;
	
	private List<String> availableAliases;

	protected GenericDynamicMBeanWithKeystoreUpload(final T configuration) {
		super(configuration);
	}
	
	protected GenericDynamicMBeanWithKeystoreUpload(final T configuration, final T initialConfig) {
		super(configuration, initialConfig);
	}

	@Override
	public Object getAttribute(final String name) throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// Before any upload this returns null, not an empty list.
		if ("availableAliases".equalsIgnoreCase(name))
			return this.availableAliases;
		return super.getAttribute(name);
	}

	@Override
	public Object invoke(final String actionName,
			final Object[] params,
			final String[] signature)
					throws ReflectionException, MBeanException {

		// The parameters are taken by position as data, type and password, matching the signature
		// published in adaptMBeanInfo.
		if ("uploadKeystore".equalsIgnoreCase(actionName))
			return uploadKeystore((byte[])params[0], (String)params[1], (char[])params[2]);
		return super.invoke(actionName, params, signature);
	}
	
	private List<String> uploadKeystore(final byte[]data, final String type, final char[]password) throws MBeanException
	{
		try {
			// No field is assigned until load succeeds, so a rejected upload keeps the previously
			// uploaded keystore and aliases.
			final KeyStore keystore = KeyStore.getInstance(type);
			keystore.load(new ByteArrayInputStream(data), password);
			this.uploadedKeystore = keystore;
			this.availableAliases = new ArrayList<String>();
			this.uploadedKeystoreData = data;
			this.uploadedKeystoreType = type;
			this.uploadedKeystorePassword = password;
			final Enumeration<String> e = this.uploadedKeystore.aliases();
			while (e.hasMoreElements())
			{
				final String alias = e.nextElement();
				// Only key entries are listed, so a keystore that holds only trusted certificates
				// yields an empty list.
				if (this.uploadedKeystore.isKeyEntry(alias))
					this.availableAliases.add(alias);
			}
			return this.availableAliases;
		}
		catch (final GeneralSecurityException e)
		{
			throw new MBeanException(e, GlobalManagementCodes.EC_INVALIDPKCS12DATA.createMessage().toString());
		}
		catch (final IOException e)
		{
			// A wrong password shows up as an UnrecoverableKeyException wrapped as the cause of
			// the IOException from load; other IO failures are reported as invalid data.
			if (e.getCause() instanceof UnrecoverableKeyException)
				throw new MBeanException(e, GlobalManagementCodes.EC_WRONGPIN.createMessage().toString());
			throw new MBeanException(e, GlobalManagementCodes.EC_INVALIDPKCS12DATA.createMessage().toString());
		}
	}
	
	protected static final MBeanParameterInfo ALIAS_PARAM[] = {
		new MBeanParameterInfo("alias", String.class.getName(), "alias in uploaded keystore")
	}; 

	@Override
	protected void adaptMBeanInfo(List<MBeanAttributeInfo> attributeInfos, List<MBeanOperationInfo> operationInfos) {
		final MBeanParameterInfo upload[] = {
				new MBeanParameterInfo("data", byte[].class.getName(), "keystore data"),
				new MBeanParameterInfo("keystoreType", String.class.getName(), "PKCS12 or JKS"),
				new MBeanParameterInfo("password", char[].class.getName(), "password for keystore and private key")
		};
		addOperationInfo(operationInfos, "uploadKeystore", upload, List.class);
		// The upload operation is always published, but the alias attribute only after a
		// successful upload or when showAll is set.
		if (availableAliases!=null || showAll)
			addAttributeInfo(attributeInfos, "availableAliases", List.class, false, "shows all the aliases in the uploaded keystore List<String>");
	}
}
