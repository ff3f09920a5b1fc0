/*
 * Fills a per-user default-profiles folder with application, color, web and
 * repository-configuration profiles and later finds them by file suffix; the folder sits under the
 * directory named by a system property. loadDefaultProfiles downloads each ProfileType either from
 * the Web Start code base or from URLs in the application properties. An existing copy is replaced
 * through a backup and a temporary file. Every file in the install folder's default-profiles is
 * then copied over these, and repository configurations are also copied into a config folder under
 * the uuid in their XML. The constructor creates the profiles folder, and getDefaultProfile only
 * finds what a load or an earlier run left there.
 */
package se.pelrabex.profiles;

import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.mt.tools.file.FileUtil;

public class DefaultProfiles {

	/**
	 * Each type pairs the key under which ApplicationProperties holds its source URL with the file
	 * suffix used to store and find it; under Web Start the key is also the file's base name.
	 */
	public enum ProfileType {
		APPLICATION_PROFILE("applicationProfile", ".mtp"),
		COLOR_PROFILE("defaultColorProfile", ".clr"),
		WEB_PROFILE("defaultWebProfile", ".publishx"),
		REPOSITORY_CONFIGURATION("defaultRepositoryConfiguration", ".mtc");

		private String property;
		private String suffix;

		ProfileType(String property, String suffix) {
			this.property = property;
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}

		public String getProperty() {
			return property;
		}

	}

	private static final File profilesDir = new File(
			System.getProperty("2c8.appdata.settings")
					+ "/default-profiles");
	private static final File installDir = new File(
			System.getProperty("user.dir")
					+ "/default-profiles");

	/**
	 * Creating the folder here lets copyProfile create files in it without checking first.
	 */
	public DefaultProfiles() {
		profilesDir.mkdirs();
	}

	public void loadDefaultProfiles() {

		// Under Web Start each type is fetched from the code base and the method returns, skipping
		// properties and the install folder. If BasicService is unavailable, the error is logged
		// and the local path below runs instead.
		if (Application.isWebStart()) {
			try {
				BasicService basicService = (BasicService) ServiceManager
						.lookup("javax.jnlp.BasicService");

				URL codeBase = basicService.getCodeBase();
				for (ProfileType type : ProfileType.values()) {
					try {
						loadFromProperties(type, codeBase);
					} catch (MalformedURLException ex) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING,
								null, ex);
					}
				}
				return;
			} catch (UnavailableServiceException ex) {
				Logger.getLogger(DefaultProfiles.class.getName())
						.log(Level.SEVERE, null, ex);
			}

		}

		// A malformed URL for one type is logged, and the remaining types are still loaded.
		for (ProfileType type : ProfileType.values()) {
			try {
				loadFromProperties(type);
			} catch (MalformedURLException ex) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, null,
						ex);
			}
		}

		// Install files are copied after the downloads, so a file of the same name there replaces
		// the downloaded profile; .mtc files are also passed on to the config folder.
		if (installDir.exists()) {
			for (File file : installDir.listFiles()) {
				try {
					File profile = new File(profilesDir, file.getName());
					FileUtil.copy(file, profile);
					if (profile.getName().endsWith(".mtc")) {
						copyRepositoryConfiguration(profile);
					}
				} catch (IOException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null,
							ex);
				}
			}
		}
	}

	/**
	 * Returns the first regular file whose name ends with the type's suffix, in listFiles order,
	 * or null. Backups ending in .bak and temporaries ending in ~ never match.
	 */
	public File getDefaultProfile(ProfileType type) {

		if (profilesDir.exists()) {
			for (File file : profilesDir.listFiles()) {
				if (file.isFile() && file.getName().endsWith(type.getSuffix())) {
					return file;
				}
			}
		}

		return null;
	}

	private void loadFromProperties(ProfileType type)
			throws MalformedURLException {
		String urlStr = ApplicationProperties
				.getProperty(type.getProperty());

		// A type with no property is skipped. For example, a URL ending in /shared/team.clr for
		// COLOR_PROFILE is stored as team.clr.
		if (urlStr != null) {
			Logger.getLogger(getClass().getName())
					.log(Level.INFO, String.format(
							"Attempting to use '%s' as %s", urlStr, type.name()));
			URL url = new URL(urlStr);
			copyProfile(url, type, nameFromURL(url));
		}
	}

	private void loadFromProperties(ProfileType type, URL codeBase)
			throws MalformedURLException {
		String urlStr = type.getProperty() + type
				.getSuffix();
		if (urlStr != null) {
			try {
				// The code base path gets default-profiles/ plus property and suffix;
				// COLOR_PROFILE, for example, resolves to default-profiles/defaultColorProfile.clr
				// and is saved as defaultColorProfile.clr.
				URL url = codeBase.toURI().resolve(codeBase.getPath()
						+ "default-profiles/" + urlStr).toURL();
				Logger.getLogger(getClass().getName())
						.log(Level.INFO, String.format(
								"Attempting to use '%s' as %s", url.toString(),
								type.name()));
				copyProfile(url, type, nameFromURL(url));
			} catch (URISyntaxException ex) {
				Logger.getLogger(DefaultProfiles.class.getName())
						.log(Level.SEVERE, null, ex);
			}
		}
	}

	private void copyProfile(URL source, ProfileType type, String name) {
		File profile = new File(profilesDir,
				name + type.getSuffix());
		File profileBak = new File(profilesDir,
				name + type.getSuffix() + ".bak");
		// Records whether an existing profile is still in place. It turns false just before that
		// profile is moved to the backup, which tells the catch block that a restore is needed.
		boolean keepProfile = profile.exists();
		try {

			// Special case for application profiles, where we need to make sure
			// to create a repPath file if necessary
			if (type == ProfileType.APPLICATION_PROFILE) {
				File repPathFile = new File(System.getProperty("user.home"),
						"/.2conciliate/repPath");
				// The path is written to repPath before the profile is replaced only when three
				// things hold: the repPath file is missing, an earlier application profile exists,
				// and that profile marks the local repository path as not editable.
				if (!repPathFile.exists() && profile.exists()) {
					ApplicationProfileDudemeister.initProfile();
					ApplicationProfileDudemeister applicationProfile = ApplicationProfileDudemeister
							.instance();
					if (!applicationProfile.getEditability(
							ApplicationPreference.LocalRepositoryPath)) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING,
								String.format(
										"No repPath file found ('%s'). Will try to create one from last application profile.",
										repPathFile.getCanonicalPath()));
						String path = applicationProfile.getLocalRepositoryPath();
						try {
							repPathFile.getParentFile().mkdirs();
							repPathFile.createNewFile();
							try (BufferedWriter buf = new BufferedWriter(
									new FileWriter(repPathFile));) {
								buf.append(path);
							}
						} catch (IOException ex) {
							Logger.getLogger(getClass().getName())
									.log(Level.WARNING, null, ex);
						}
					}
				}
			}

			InputStream sourceStream = source.openStream();

			File tempProfile = null;

			// Renaming process to avoid problems if the copying process fails
			if (!profile.exists()) {
				profile.createNewFile();
				tempProfile = profile;
			} else {
				// Any older backup is removed so the rename into it can succeed. The download goes
				// to a file ending in ~, so the profile name only reappears once the copy has
				// finished.
				if (profileBak.exists()) {
					profileBak.delete();
				}

				keepProfile = false;
				profile.renameTo(profileBak);
				tempProfile = new File(profilesDir,
						name + type.getSuffix() + "~");

				if (tempProfile.exists()) {
					tempProfile.delete();
				}
				tempProfile.createNewFile();
			}

			FileUtil.copy(sourceStream, tempProfile);

			// For a first download the profile itself was the target, so no rename is needed.
			if (tempProfile != profile) {
				tempProfile.renameTo(profile);
			}
		} catch (IOException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Something went wrong, trying to use backup if it exists.", ex);
			// Restores the previous profile from its backup when the download fails after it was moved.
			if (!keepProfile && profileBak.exists()) {
				profileBak.renameTo(profile);
			}
		}

		// Runs whether or not the download succeeded, so whichever profile is now in place,
		// downloaded or restored, is passed on to the config folder.
		if (type == ProfileType.REPOSITORY_CONFIGURATION) {
			copyRepositoryConfiguration(profile);
		}

	}

	/**
	 * Takes the last path segment without its last extension; for example, .../team.default.clr
	 * gives team.default. A segment without a dot makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private String nameFromURL(URL url) {
		String s = url.toString();
		s = s.substring(s.lastIndexOf("/") + 1);
		s = s.substring(0, s.lastIndexOf("."));
		return s;
	}

	private void copyRepositoryConfiguration(File profile) {
		File localDir = new File(
				System.getProperty("2c8.appdata.settings") + "/config");

		if (!localDir.exists()) {
			localDir.mkdirs();
		}

		try {
			FileReader fr = new FileReader(profile);
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Profiles may come from remote sources; do not resolve DTDs or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader reader = factory
					.createXMLEventReader(fr);
			XMLEvent evt = null;

			while (reader.hasNext()) {
				evt = reader.nextEvent();
				// Only the first repository-profile element is used, and its uuid names the copy;
				// for example, abc gives config/abc.mtc. A missing uuid attribute ends in the
				// logged catch.
				if (evt.isStartElement() && "repository-profile".equals(
						evt.asStartElement().getName().getLocalPart())) {
					String uuid = evt.asStartElement().getAttributeByName(
							QName.valueOf("uuid")).getValue();

					File target = new File(localDir, uuid + ".mtc");
					// A uuid such as ../x resolves outside the config folder and is skipped.
					if (!isInsideDirectory(localDir, target)) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING,
								String.format(
										"Ignoring repository profile with invalid uuid '%s'",
										uuid));
						break;
					}

					FileUtil.copy(profile, target);
					break;
				}
			}

			fr.close();
		} catch (Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
		}

	}

	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		// The trailing separator stops a sibling folder such as config2 from matching the prefix
		// config; canonical paths resolve .. and symbolic links first.
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

}
