/*
 * Stand-in KDC for the tests and the example (Apache Kerby's SimpleKdcServer on 127.0.0.1 TCP).
 * It writes krb5.conf, the client and service keytabs and jaas.conf into its directory.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class StandInKdc {

	public static final String SERVICE = "MSSQLSvc/127.0.0.1";

	/** Starts the KDC with the client principal and the service; sets the properties this JVM needs. */
	static SimpleKdcServer start(File dir, String client) throws IOException {
		dir = dir.getAbsoluteFile();
		dir.mkdirs();
		try {
			SimpleKdcServer kdc = new SimpleKdcServer();
			kdc.setWorkDir(dir);
			kdc.setKdcHost("127.0.0.1");
			kdc.setAllowUdp(false);
			kdc.init();
			kdc.start();
			File ck = new File(dir, "client.keytab"), sk = new File(dir, "service.keytab");
			ck.delete();
			sk.delete();
			kdc.createAndExportPrincipals(ck, client);
			kdc.createAndExportPrincipals(sk, SERVICE);
			String e = " {\n com.sun.security.auth.module.Krb5LoginModule required doNotPrompt=true"
					+ " useKeyTab=true keyTab=\"%s\" principal=\"%s\"%s;\n};\n";
			File jaas = new File(dir, "jaas.conf");
			Files.writeString(jaas.toPath(), "com.sun.security.jgss.krb5.initiate" + String.format(e, ck, client, "")
					+ "com.sun.security.jgss.krb5.accept" + String.format(e, sk, SERVICE, " isInitiator=false storeKey=true"));
			System.setProperty("java.security.auth.login.config", jaas.toString());
			System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
			System.out.println("KDC for " + kdc.getKdcSetting().getKdcRealm() + ": " + dir + "/krb5.conf, " + jaas);
			return kdc;
		} catch (KrbException e) {
			throw new IOException(e);
		}
	}
}
