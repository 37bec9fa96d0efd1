/*
 * Two tests put keys with CV certificates into the simulated HSM that the service registry returns
 * for NO_HSM. The first runs HSMKeyTool.main on its own thread and drives its Swing dialogs from
 * the test thread: waitForDialog polls the open windows by title, choose answers the file
 * choosers, answer sets a value on a dialog's JOptionPane, and every change to components runs on
 * the event thread. The second sets the tool's static hsm field and calls its private
 * checkAndEnterKeys by reflection, with no dialogs. tlv and concat build the certificate bytes
 * from hex tags and values.
 */
package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.common.constants.OIDConstants;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.hsm.HSMServiceFactory;

/**
 * HSMKeyTool (Swing, under Xvfb) imports a PKCS#8 key with its CV certificate into the
 * simulated HSM and deletes it again.
 */
class HSMKeyToolTest
{
	/**
	 * One string serves as the key file's base name, the certificate's holder field and the alias
	 * the HSM stores the key under.
	 */
	private static final String CHR = "DETESTKEY00001";

	@Test
	void importsKeyWithCvcAndDeletesIt(@TempDir Path dir) throws Exception
	{
		if (Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		// The key pair is on brainpoolP256r1 and generated with BouncyCastle, which is why BC is
		// registered just before.
		generator.initialize(ECNamedCurveTable.getParameterSpec("brainpoolP256r1"));
		final KeyPair keyPair = generator.generateKeyPair();
		final File keyFile = dir.resolve(CHR + ".pkcs8").toFile();
		// PrivateKey.getEncoded gives the PKCS#8 form that the tool reads from the chosen file.
		Files.write(keyFile.toPath(), keyPair.getPrivate().getEncoded());
		// The public point in uncompressed encoding: 65 bytes for this 256-bit curve, so tlv
		// writes its length 0x41 in a single byte.
		final byte[] point = ((org.bouncycastle.jce.interfaces.ECPublicKey) keyPair.getPublic()).getQ().getEncoded(false);
		// The certificate body is four TLVs in order; the 7F49 object holds the algorithm OID and
		// the point.
		final byte[] body = concat(tlv("5F29", new byte[] { 0 }), tlv("42", "DETESTCA00001".getBytes(StandardCharsets.US_ASCII)),
				tlv("7F49", concat(tlv("06", OIDConstants.OID_TA_ECDSA_SHA_256.getValue()), tlv("86", point))),
				tlv("5F20", CHR.getBytes(StandardCharsets.US_ASCII)));
		final File cvcFile = dir.resolve(CHR + ".cvcert").toFile();
		// The body and a 64-byte value of zeros are wrapped together under the outer 7F21 tag.
		Files.write(cvcFile.toPath(), tlv("7F21", concat(tlv("7F4E", body), tlv("5F37", new byte[64]))));

		// Daemon, so a tool dialog still open after a failure cannot keep the JVM from exiting.
		final Thread tool = new Thread(() -> HSMKeyTool.main(new String[0]), "HSMKeyTool");
		tool.setDaemon(true);
		tool.start();

		final JDialog dialog = waitForDialog("HSM Key Tool", null);
		// The walk through the components is depth-first, so the first button with the text
		// "select" picks the key file and the second picks the certificate.
		final List<JButton> selects = find(dialog, JButton.class, "select");
		choose(selects.get(0), keyFile);
		choose(selects.get(1), cvcFile);
		answer(dialog, JOptionPane.OK_OPTION);
		// A dialog titled "Success" follows the import and must be closed before the tool goes on.
		answer(waitForDialog("Success", null), JOptionPane.OK_OPTION);

		final HSMService hsm = ServiceRegistry.Util.getServiceRegistry().getService(HSMServiceFactory.class)
				.getHSMService(HSMService.NO_HSM);
		// The key is looked up under its holder string in the HSM service that the registry hands
		// out.
		assertTrue(hsm.containsKey(CHR));

		// The first dialog is passed as the one to skip, so only a newly shown "HSM Key Tool"
		// dialog is taken.
		final JDialog next = waitForDialog("HSM Key Tool", dialog);
		@SuppressWarnings("unchecked")
		final JList<Object> aliases = find(next, JList.class, null).get(0);
		SwingUtilities.invokeAndWait(() -> aliases.setSelectedValue(CHR, false));
		answer(next, JOptionPane.OK_OPTION);
		answer(waitForDialog("Please confirm deletion", null), JOptionPane.YES_OPTION);
		// Deletion is not awaited by answer, so the test polls every 50 ms for up to 10 seconds
		// until the alias is gone.
		final long end = System.currentTimeMillis() + 10000;
		while (hsm.containsKey(CHR) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertFalse(hsm.containsKey(CHR));
		// Closes the dialog the tool shows next, so no window stays open after the test.
		waitForDialog("HSM Key Tool", next).dispose();
	}

	@Test
	void entersRsaKeyWithCvc() throws Exception
	{
		if (Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
		final String chr = "DETESTRSA00001";
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		// Unlike the EC test, the 7F49 object carries only the RSA OID and no public key value.
		final byte[] body = concat(tlv("5F29", new byte[] { 0 }), tlv("42", "DETESTCA00001".getBytes(StandardCharsets.US_ASCII)),
				tlv("7F49", tlv("06", OIDConstants.OID_TA_RSA_v1_5_SHA_256.getValue())),
				tlv("5F20", chr.getBytes(StandardCharsets.US_ASCII)));
		final ECCVCertificate cvc = new ECCVCertificate(tlv("7F21", concat(tlv("7F4E", body), tlv("5F37", new byte[64]))));

		final HSMUtimacoSimulatorService hsm = (HSMUtimacoSimulatorService) ServiceRegistry.Util.getServiceRegistry()
				.getService(HSMServiceFactory.class).getHSMService(HSMService.NO_HSM);
		// checkAndEnterKeys works on this static field, which main would otherwise set, so it is
		// pointed at the simulator first.
		final Field tool = HSMKeyTool.class.getDeclaredField("hsm");
		tool.setAccessible(true);
		tool.set(null, hsm);
		final Method enter = HSMKeyTool.class.getDeclaredMethod("checkAndEnterKeys", byte[].class, ECCVCertificate.class,
				String.class);
		enter.setAccessible(true);
		// Static method, so the receiver is null; the arguments are the PKCS#8 bytes, the
		// certificate and the alias.
		enter.invoke(null, keyPair.getPrivate().getEncoded(), cvc, chr);
		assertTrue(hsm.containsKey(chr));
		// Deletes the key so it does not remain in the simulated HSM.
		hsm.deleteKey(chr);
	}

	private static void choose(JButton select, File file) throws Exception
	{
		// invokeLater returns at once, so the test thread is free to find the chooser even if the
		// click does not return while the chooser is open.
		SwingUtilities.invokeLater(select::doClick);
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w instanceof JDialog)
				{
					final List<JFileChooser> choosers = find(w, JFileChooser.class, null);
					if (!choosers.isEmpty())
					{
						// Selecting and approving run on the event thread; approving closes the
						// chooser and hands the file to the tool.
						SwingUtilities.invokeAndWait(() -> {
							choosers.get(0).setSelectedFile(file);
							choosers.get(0).approveSelection();
						});
						// Waits until the chooser is hidden, so the next step does not find the
						// same chooser again.
						while (w.isShowing())
						{
							Thread.sleep(20);
						}
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no file chooser shown");
	}

	private static void answer(JDialog dialog, int option) throws Exception
	{
		final JOptionPane pane = find(dialog, JOptionPane.class, null).get(0);
		// Setting a value on a JOptionPane shown in a dialog closes that dialog and returns the
		// value, e.g. OK_OPTION, to the code that showed it.
		SwingUtilities.invokeAndWait(() -> pane.setValue(Integer.valueOf(option)));
	}

	private static JDialog waitForDialog(String title, JDialog other) throws InterruptedException
	{
		// Polls all windows every 50 ms for up to 15 seconds; the first showing JDialog with the
		// exact title, other than other, wins.
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (w != other && w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
				{
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		// fail is generic in its return type, so this line satisfies the JDialog return although
		// it always throws.
		return fail("dialog not shown: " + title);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> List<T> find(Container root, Class<T> type, String text)
	{
		final List<T> result = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			// A non-null text is compared with JButton.getText, so it works only when type is
			// JButton; null matches by type alone.
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
			{
				result.add((T) c);
			}
			// Recurses into every container, so the result lists matches in depth-first order.
			if (c instanceof Container)
			{
				result.addAll(find((Container) c, type, text));
			}
		}
		return result;
	}

	private static byte[] tlv(String tag, byte[] value)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < tag.length(); i += 2)
		{
			out.write(Integer.parseInt(tag.substring(i, i + 2), 16));
		}
		// Length form by size: under 0x80 one byte (64 gives 40), under 0x100 the prefix 81 and
		// one byte (200 gives 81 C8), otherwise 82 and two bytes (300 gives 82 01 2C).
		if (value.length < 0x80)
		{
			out.write(value.length);
		}
		else if (value.length < 0x100)
		{
			out.write(0x81);
			out.write(value.length);
		}
		else
		{
			out.write(0x82);
			out.write(value.length >> 8);
			out.write(value.length & 0xFF);
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		// Joins the parts in the order given, with no separators.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
