/*
 * Extracts the platform-specific MCard JNI native library into a directory, taking it from a
 * matching jar on the class path. It can also point java.library.path at that directory and create
 * an AutoMCardRestarter. unpackMCardDll first ensures the directory exists. It then lets
 * MCardJni.getCurrent pick the constant for the running OS group and JVM data model, and writes
 * one file per target name. Each file is produced by finding the class path entry whose name fits
 * the constant's jar pattern, opening it as a zip, and copying the entry named jniName. Failures
 * to create the directory, detect the platform or read the jar surface as IllegalStateException.
 */
package de.dalrefen.gov2.jca_provider.utils;

import de.dalrefen.common.io.StreamUtil;
import de.dalrefen.common.system.SystemEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper-Class to prepare (unpack) the MCard-Java-JNI jar. The default path:
 * <p>
 * $user.home/.drariren/mcard/ (see {@link #DEFAULT_APPLICATION_PATH})
 */
public final class MCardJniHelper
{

	public static final Path DEFAULT_APPLICATION_PATH = Paths.get(System.getProperty("user.home"), ".drariren",
			"mcard");

	private static final Log LOG = LogFactory.getLog(MCardJniHelper.class);

	private static final String SYSTEM_PROPERTY_JAVA_LIBRARY_PATH = "java.library.path";

	private MCardJniHelper()
	{
	}

	public static void setupJavaLibraryPath(Path dir)
	{
		if (Objects.nonNull(dir) && Files.isDirectory(dir))
		{
			// Replaces the property with this single directory rather than appending to it; a null
			// or non-directory argument leaves the property unchanged without any message.
			System.setProperty(SYSTEM_PROPERTY_JAVA_LIBRARY_PATH, dir.toAbsolutePath().toString());
		}
	}

	public static void unpackMCardDll(Path dir, boolean mcardAdditionalInitialization)
	{
		// The directory must exist before any library file can be written into it; if creation
		// fails, nothing is extracted.
		createMCardJniLibraryTargetDirectory(dir);
		Optional<MCardJni> currentJni = MCardJni.getCurrent();
		if (currentJni.isPresent())
		{
			MCardJni jni = currentJni.get();
			Path targetPath = dir.resolve(jni.getJniName());
			unpackJniLibrary(jni, targetPath);
			if (jni.hasJniAlternativeName())
			{
				// On macOS the same zip entry, libjsb.jnilib, is written a second time under
				// libjsb.dylib, because extraction always reads the entry named jniName.
				targetPath = dir.resolve(jni.getJniAlternativeName());
				unpackJniLibrary(jni, targetPath);
			}
			if (mcardAdditionalInitialization)
			{
				// Runs only after extraction, so the library path already contains the files when
				// the AutoMCardRestarter loads the KeyStore.
				mcardAdditionalInitialization(dir);
			}
		}
		else
		{
			LOG.error("current MCard JNI library not detected");
			throw new IllegalStateException("current MCard JNI library not detected");
		}
	}

	private static void unpackJniLibrary(MCardJni jni, Path targetPath)
	{
		// An existing file is kept as it is, whatever its content. When no class path entry
		// matches, the method returns without writing or logging anything.
		if (Files.exists(targetPath))
		{
			LOG.info("MCard JNI library is present: " + jni.getJniName());
		}
		else
		{
			Optional<String> jniClasspathEntry = jni.findJniClasspathEntry();
			if (jniClasspathEntry.isPresent())
			{
				String jniClasspathEntryName = jniClasspathEntry.get();
				unpackJniLibrary(jni, targetPath, jniClasspathEntryName);
			}
		}
	}

	private static void createMCardJniLibraryTargetDirectory(Path dir)
	{
		if (Files.notExists(dir))
		{
			try
			{
				Files.createDirectories(dir);
				LOG.info("created MCard JNI library directory: " + dir);
			}
			catch (IOException ex)
			{
				LOG.error("failed to create required MCard JNI library directory: " + dir, ex);
				throw new IllegalStateException("failed to create required MCard JNI library directory: " + dir);
			}
		}
	}

	private static void mcardAdditionalInitialization(Path dir)
	{
		setupJavaLibraryPath(dir);
		// The instance is not kept; its constructor registers it as terminal listener and performs
		// the initial KeyStore load.
		new AutoMCardRestarter();
	}

	private static void unpackJniLibrary(MCardJni jni, Path targetPath, String jniClasspathEntryName)
	{
		// The class path entry string is used directly as the file path of the jar.
		try (ZipFile zf = new ZipFile(jniClasspathEntryName))
		{
			ZipEntry entry = zf.getEntry(jni.getJniName());
			if (!Objects.nonNull(entry))
			{
				LOG.error("MCard JNI library Zip entry not found");
				throw new IllegalStateException("MCard JNI library Zip entry not found");
			}
			try (InputStream jniStream = zf.getInputStream(entry);
					OutputStream jniOutputStream = Files.newOutputStream(targetPath))
			{
				if (Objects.isNull(jniStream))
				{
					LOG.error("failed to open Card JNI library stream");
					throw new IllegalStateException("fail to open MCard JNI library stream");
				}
				// The whole library is read into memory and then written. The output stream opened
				// with default options creates the target or truncates an existing file.
				jniOutputStream.write(StreamUtil.read(jniStream));
				LOG.info("MCard JNI library unpacked successfully: " + targetPath.toAbsolutePath());
			}
		}
		catch (IOException ex)
		{
			LOG.error("unpacking MCard JNI library failed: " + ex.getMessage(), ex);
			// Wraps I/O failures. The IllegalStateException raised inside the block is not an
			// IOException and passes through unchanged.
			throw new IllegalStateException("unpacking MCard JNI library failed", ex);
		}
	}

	public enum MCardJni
	{
		/**
		 * A null javaArch, as in MACOS_JAVA, matches any JVM data model. The other constants need
		 * sun.arch.data.model to equal their value.
		 */
		LINUX_JAVA32(SystemEnum.SystemGroup.LINUX, 32, "linux-x86.jar", "libjsb.so"),
		LINUX_JAVA64(SystemEnum.SystemGroup.LINUX, 64, "linux-x86_64.jar", "libjsb.so"),
		MACOS_JAVA(SystemEnum.SystemGroup.MACOS, null, "macos.jar", "libjsb.jnilib", "libjsb.dylib"),
		WINDOWS_JAVA32(SystemEnum.SystemGroup.WINDOWS, 32, "windows-x86.jar", "jsb.dll"),
		WINDOWS_JAVA64(SystemEnum.SystemGroup.WINDOWS, 64, "windows-x86_64.jar", "jsb.dll");

		/**
		 * Pattern.matches needs the whole entry to match prefix plus suffix. For example,
		 * "/lib/mcard-jni-2.10.4-windows-x86_64.jar" fits WINDOWS_JAVA64. The same entry does not
		 * fit WINDOWS_JAVA32, whose suffix "windows-x86.jar" would have to follow the version dash
		 * directly.
		 */
		public static final String PATTERN_PREFIX_MCARD_JNI_JAR = ".*mcard-jni-([0-9]{1,5}\\.){2}([0-9]{1,5})-";

		private static final String SYSTEM_PROPERTY_CLASSPATH = "java.class.path";

		private static final String SYSTEM_PROPERTY_CLASSPATH_SEPARATOR = "path.separator";

		private static final String SYSTEM_PROPTERY_SUN_ARCH_DATA_MODEL = "sun.arch.data.model";

		private final String jarNamePatternSuffix;

		private final Integer javaArch;

		/**
		 * Null for constants built with the four-argument constructor.
		 */
		private String jniAlternativeName;

		private final String jniName;

		private final SystemEnum.SystemGroup systemGroup;

		MCardJni(SystemEnum.SystemGroup systemGroup, Integer javaArch, String jarNamePatternSuffix, String jniName)
		{
			this(systemGroup, javaArch, jarNamePatternSuffix, jniName, null);
		}

		MCardJni(SystemEnum.SystemGroup systemGroup, Integer javaArch, String jarNamePatternSuffix, String jniName,
				String jniAlternativeName)
		{
			this.systemGroup = systemGroup;
			this.javaArch = javaArch;
			this.jarNamePatternSuffix = jarNamePatternSuffix;
			this.jniName = jniName;
			this.jniAlternativeName = jniAlternativeName;
		}

		public static Optional<MCardJni> getCurrent()
		{
			// At most one constant matches a given OS group and data model, so findAny has a
			// single candidate. The data model property is parsed only for constants with a
			// non-null javaArch.
			return Arrays.asList(MCardJni.values()).stream()
					.filter(m -> SystemEnum.getCurrentSystem().getGroup().equals(m.getSystemGroup())
					&& (Objects.isNull(m.getJavaArch())
					|| Integer.valueOf(System.getProperty(SYSTEM_PROPTERY_SUN_ARCH_DATA_MODEL))
					.equals(m.getJavaArch())))
					.findAny();
		}

		public Optional<String> findJniClasspathEntry()
		{
			// The class path is split on path.separator, for example ';' on Windows and ':'
			// elsewhere. If several entries match, any one of them may be returned.
			return Arrays.asList(System.getProperty(MCardJni.SYSTEM_PROPERTY_CLASSPATH)
					.split(System.getProperty(MCardJni.SYSTEM_PROPERTY_CLASSPATH_SEPARATOR))).stream()
					.filter(e -> Pattern.matches(PATTERN_PREFIX_MCARD_JNI_JAR + getJarNamePatternSuffix(), e))
					.findAny();
		}

		public String getJarNamePatternSuffix()
		{
			return jarNamePatternSuffix;
		}

		public Integer getJavaArch()
		{
			return javaArch;
		}

		public String getJniAlternativeName()
		{
			return jniAlternativeName;
		}

		public String getJniName()
		{
			return jniName;
		}

		public SystemEnum.SystemGroup getSystemGroup()
		{
			return systemGroup;
		}

		public boolean hasJniAlternativeName()
		{
			// Decides in unpackMCardDll whether a second copy of the library is written.
			return Objects.nonNull(jniAlternativeName);
		}

	}

}
