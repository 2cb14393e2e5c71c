package com.ibm.fluidquery.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class IntegratedLoginTest {

	@TempDir
	static Path dir;
	static StandInServer server;
	static SQLServerImplConnection settings = new SQLServerImplConnection();

	@BeforeAll
	static void start() throws Exception {
		server = new StandInServer("--kdc", dir.toString(), "--user", "alice");
		settings.host = "127.0.0.1";
		settings.port = server.start();
		settings.integratedSecurity = true;
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void logsInAsKerberosUser() throws SQLException {
		settings.connect();
		assertEquals("alice@EXAMPLE.COM", server.kerberosUser);
	}

	@Test
	void clientUnknownToKdcFails() throws Exception {
		File keytab = dir.resolve("stranger.keytab").toFile();
		// The keytab is exported before the principal is deleted, so the client still holds a key
		// that the KDC will refuse.
		server.kdc.createAndExportPrincipals(keytab, "stranger");
		server.kdc.deletePrincipal("stranger");
		Configuration base = Configuration.getConfiguration();
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Only the initiator entries, whose names end in initiate, are replaced; every
				// other name goes to the saved configuration.
				return name.endsWith("initiate") ? new AppConfigurationEntry[] { new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						Map.of("useKeyTab", "true", "keyTab", keytab.toString(), "principal", "stranger", "doNotPrompt", "true")) }
						: base.getAppConfigurationEntry(name);
			}
		});
		try {
			assertThrows(SQLException.class, settings::connect);
		} finally {
			// Configuration is JVM-wide, so the saved one is put back even on failure; otherwise
			// it would leak into later tests.
			Configuration.setConfiguration(base);
		}
	}
}
