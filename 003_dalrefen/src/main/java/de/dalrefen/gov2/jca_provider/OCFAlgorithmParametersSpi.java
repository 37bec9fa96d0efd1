/*
 * Supplies JCA algorithm parameters for card operations by pairing two specs: a user-side spec
 * that the constructor builds once, and an execution-side spec that callers set exactly once
 * through engineInit. Three nested subclasses bind the concrete type pairs for sign/authenticate,
 * RSA decryption and EC decryption. The constructor also builds an OCFInfoHolderParameterSpec that
 * lists every spec class engineGetParameterSpec can return, and that list feeds both the error
 * messages and engineToString. Byte-encoded input is not accepted, and the output encoding comes
 * from the execution spec, so engineInit must come first.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.CardExecutionDecryptECParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionParameterSpec;
import de.dalrefen.basecard.common.crypto.CardExecutionSignAuthenticateParameterSpec;
import de.dalrefen.basecard.common.crypto.CardUserDecryptECParameterSpec;
import de.dalrefen.basecard.common.crypto.CardUserDecryptRSAParameterSpec;
import de.dalrefen.basecard.common.crypto.CardUserParameterSpec;
import de.dalrefen.basecard.common.crypto.CardUserSignAuthenticateParameterSpec;
import de.dalrefen.common.AssertUtil;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

/**
 * OCFAlgorithmParametersSpi -> AlgorithmParametersSpi
 * -> holds AlgorithmParameterSpec's
 */

public class OCFAlgorithmParametersSpi<E extends CardExecutionParameterSpec, U extends CardUserParameterSpec> extends AlgorithmParametersSpi
{

	/**
	 * Created by the subclass constructor and never replaced; engineInit refuses any user spec
	 * passed in from outside.
	 */
	private final CardUserParameterSpec cardUserParameterSpec;

	private final Class<U> cardUserParameterSpecClass;

	/**
	 * Null until engineInit receives an instance of the execution spec class; once it is set,
	 * every later engineInit call throws.
	 */
	private E cardExecutionParameterSpec;

	/**
	 * Used for isInstance and cast, so engineInit takes only the subclass's concrete execution
	 * spec type.
	 */
	private final Class<E> cardExecutionParameterSpecClass;


	/**
	 * Lists the spec classes retrievable through engineGetParameterSpec, and is itself returned
	 * when OCFInfoHolderParameterSpec.class is requested.
	 */
	private final OCFInfoHolderParameterSpec holderParameterSpec;

	public static class OCFSignAuthenticateAlgorithmParametersSpi extends
			OCFAlgorithmParametersSpi<CardExecutionSignAuthenticateParameterSpec, CardUserSignAuthenticateParameterSpec>
	{

		/**
		 * Public no-argument constructor, as the JCA needs to instantiate a parameters SPI; it
		 * supplies a fresh user spec for the sign/authenticate pair.
		 */
		public OCFSignAuthenticateAlgorithmParametersSpi() throws IllegalArgumentException
		{
			super(CardExecutionSignAuthenticateParameterSpec.class, CardUserSignAuthenticateParameterSpec.class, new CardUserSignAuthenticateParameterSpec());
		}

	}

	public static class OCFDecryptRSAParametersSpi extends
			OCFAlgorithmParametersSpi<CardExecutionDecryptRSAParameterSpec, CardUserDecryptRSAParameterSpec>
	{

		/**
		 * Binds the RSA decryption spec pair and starts from a new empty user spec.
		 */
		public OCFDecryptRSAParametersSpi() throws IllegalArgumentException
		{
			super(CardExecutionDecryptRSAParameterSpec.class, CardUserDecryptRSAParameterSpec.class, new CardUserDecryptRSAParameterSpec());
		}

	}

	public static class OCFDecryptECParametersSpi extends OCFAlgorithmParametersSpi<CardExecutionDecryptECParameterSpec, CardUserDecryptECParameterSpec>
	{

		/**
		 * Binds the EC decryption spec pair and starts from a new empty user spec.
		 */
		public OCFDecryptECParametersSpi() throws IllegalArgumentException
		{
			super(CardExecutionDecryptECParameterSpec.class, CardUserDecryptECParameterSpec.class, new CardUserDecryptECParameterSpec());
		}

	}

	OCFAlgorithmParametersSpi(Class<E> cardExecutionParameterSpecClass, Class<U> cardUserParameterSpecClass, U cardUserParameterSpec)
			throws IllegalArgumentException
	{
		this(cardExecutionParameterSpecClass, cardUserParameterSpecClass, cardUserParameterSpec, null);
	}

	OCFAlgorithmParametersSpi(Class<E> cardExecutionParameterSpecClass, Class<U> cardUserParameterSpecClass, U cardUserParameterSpec,
			List<Class<? extends AlgorithmParameterSpec>> listSpecClasses) throws IllegalArgumentException
	{
		AssertUtil.notNull(cardExecutionParameterSpecClass, "CardExcectionParameterSpec-Class");
		AssertUtil.notNull(cardUserParameterSpecClass, "CardUserParameterSpec-Class");
		AssertUtil.notNull(cardUserParameterSpec, "CardUserParameterSpec");

		this.cardExecutionParameterSpecClass = cardExecutionParameterSpecClass;
		this.cardUserParameterSpecClass = cardUserParameterSpecClass;
		this.cardUserParameterSpec = cardUserParameterSpec;
		List<Class<? extends AlgorithmParameterSpec>> tmp = new ArrayList<Class<? extends AlgorithmParameterSpec>>();
		if (listSpecClasses != null)
		{
			tmp.addAll(listSpecClasses);
		}
		// The user class goes first and the execution class second, unless the caller's list
		// already names them. With a null list this gives [U, E], and with [X] it gives [U, E, X].
		// add(1, ...) stays in range because the user class is either present or was just
		// inserted.
		if (!tmp.contains(this.cardUserParameterSpecClass))
		{
			tmp.add(0, this.cardUserParameterSpecClass);
		}
		if (!tmp.contains(this.cardExecutionParameterSpecClass))
		{
			tmp.add(1, this.cardExecutionParameterSpecClass);
		}
		// The holder appends its own class, so the nested subclasses end up with [user, execution,
		// OCFInfoHolderParameterSpec].
		this.holderParameterSpec = new OCFInfoHolderParameterSpec(tmp);
	}

	@Override
	protected synchronized void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		// Synchronized and checked first, so two threads cannot both set the execution spec; once
		// it is set, a spec of any type is refused.
		if (cardExecutionParameterSpec != null)
			throw new InvalidParameterSpecException("Parameters Specs completely initialized");
		if (CardUserParameterSpec.class.isInstance(paramSpec))
			throw new InvalidParameterSpecException("CardUserParameterSpec internally prepared, not settable from external");		
		// A spec of any other type leaves the state unchanged.
		if (cardExecutionParameterSpecClass.isInstance(paramSpec))
		{
			if(cardExecutionParameterSpec!=null){
				throw new InvalidParameterSpecException("CardExecutionParameterSpec already initialized");
			}
			this.cardExecutionParameterSpec = cardExecutionParameterSpecClass.cast(paramSpec);
		}
	}

	@Override
	protected final void engineInit(byte[] params) throws IOException
	{
		// Parameters cannot be restored from bytes; only engineInit with a spec object sets state.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
	{
		// The checks run in this order. A broad type such as AlgorithmParameterSpec.class
		// therefore returns the execution spec when it is set, and the user spec otherwise.
		// Because isInstance(null) is false, the execution branch is skipped before engineInit.
		if(paramSpec==null)
		{
			throw new InvalidParameterSpecException("not supported parameter spec: " + null + ", only supported: " + holderParameterSpec.getSupportedAlgorithmParameterSpecClasses().toString());
		}else if(paramSpec.equals(OCFInfoHolderParameterSpec.class)){
			return paramSpec.cast(this.holderParameterSpec);
		}else if(paramSpec.isInstance(this.cardExecutionParameterSpec))
		{
			return paramSpec.cast(this.cardExecutionParameterSpec);
		}else if(paramSpec.isInstance(this.cardUserParameterSpec))
		{
			return paramSpec.cast(this.cardUserParameterSpec);
		}else{
			throw new InvalidParameterSpecException("not supported parameter spec: " + paramSpec.getName()+ ", only supported: " + holderParameterSpec.getSupportedAlgorithmParameterSpecClasses().toString());
		}
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException
	{
		// Requires a prior engineInit with an execution spec; the result is the encoding of that
		// spec's algorithm identifier.
		return cardExecutionParameterSpec.getAlgorithmIdentifier().getEncoded();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException
	{
		// No named format is supported; every format gets null.
		return null;
	}

	@Override
	protected String engineToString()
	{
		// Shows the supported spec classes in holder order, not the current values.
		return "OCF Parameters (AlgorithmParameterSpecs: " + holderParameterSpec.getSupportedAlgorithmParameterSpecClasses().toString() + ")";
	}

}
