/*
 * Points obreNorUsbKey at a configuration whose only provider names a library that does not exist,
 * and expects no key to be found.
 */
package com.obrenor.pki.rsa;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ObreNorUsbKeyMissingTest {

    @Test
    public void noKeyWhenTheLibraryIsMissing() throws Exception {
        // A token really is present, so a false result can only come from the missing library.
        ObreNorUsbKeyTest.makeToken();
        File config = new File("target/client-missing");
        config.mkdirs();
        Files.write(new File(config, "itrusca.xml").toPath(), ("<itrusca><defaultKeyPin>1</defaultKeyPin><providers>"
                + "<provider name=\"none\" library=\"missing.so\"/></providers></itrusca>").getBytes());
        assertFalse(new obreNorUsbKey(config.getPath()).isUsbKeyExistent());
    }
}
