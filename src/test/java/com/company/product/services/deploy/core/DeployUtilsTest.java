/*
 * Checks three DeployUtils helpers. A generated id and preshared key must pack into the 101-byte
 * id-and-key layout and unpack again. generateCertificate must give a self-signed PEM certificate
 * whose fingerprint is the SHA-1 of its DER encoding. isAccessDeniedException must find an SMB
 * authentication failure nested under service exceptions, but not a plain IOException with the
 * same message. Each test builds its inputs with DeployUtils and checks the results with JDK
 * classes, so the tests share no state and can run in any order.
 */
package com.company.product.services.deploy.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.windows.WindowsDeploymentServiceException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The bhsvc.id layout (36-byte id, '\n', 64-byte key) and the certificate that deploy uploads.
 */
class DeployUtilsTest {

    @Test
    void presharedKeyFillsTheIdAndKeyLayout() {
        byte[] id = DeployUtils.generateId();
        // The key is derived from the id's text form and a fresh password, so the packed key
        // belongs to this id.
        String idText = DeployUtils.convertIdByteToString(id);
        byte[] key = EncryptionUtils.generatePresharedKey(idText, DeployUtils.generatePassword());
        byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);

        // 101 is 36 id bytes, one newline separator and 64 key bytes.
        assertEquals(101, idAndKey.length);
        assertEquals('\n', idAndKey[36]);
        assertTrue(DeployUtils.containsIdAndKey(idAndKey));
        // extractId and extractKey must exactly undo concatIdAndKey, byte for byte.
        assertArrayEquals(id, DeployUtils.extractId(idAndKey));
        assertArrayEquals(key, DeployUtils.extractKey(idAndKey));
        assertArrayEquals(key, DeployUtils.decodeHex(DeployUtils.encodeHex(key)));
        // Dropping the last byte leaves 100 bytes, which must be rejected, so containsIdAndKey
        // checks the full length and not only the separator at index 36.
        assertFalse(DeployUtils.containsIdAndKey(Arrays.copyOf(idAndKey, 100)));
        assertTrue(DeployUtils.containsIdAndKey(DeployUtils.generateIdAndKey()));
    }

    @Test
    void certificateIsSelfSignedPemWithSha1Thumbprint() throws Exception {
        CertificatePair pair = DeployUtils.generateCertificate("Product Transporter", "Product Transporter");
        assertTrue(pair.getPem().startsWith("-----BEGIN CERTIFICATE-----"), pair.getPem());
        // The PEM text is parsed back with the JDK X.509 factory, so a malformed encoding fails
        // the test here.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pair.getPem().getBytes(StandardCharsets.US_ASCII)));
        assertEquals("CN=Product Transporter", certificate.getSubjectX500Principal().getName());
        // verify throws unless the signature checks against the certificate's own public key,
        // which proves it is self-signed.
        certificate.verify(certificate.getPublicKey());
        // The fingerprint must equal SHA-1 over the DER bytes, which is 20 bytes long.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()), pair.getFingerprint());
        // A second call with the same names must give a different PEM, so certificates are not
        // reused between calls.
        assertNotEquals(pair.getPem(), DeployUtils.generateCertificate("Product Transporter", "Product Transporter").getPem());
    }

    @Test
    void accessDeniedIsFoundUnderTheWrappers() {
        // The SMB authentication exception sits two wrappers deep, and it must still be found.
        assertTrue(DeployUtils.isAccessDeniedException(new PackageDeploymentServiceException(
                new WindowsDeploymentServiceException(new SmbAuthenticationException("host1", "Access is denied.")))));
        // The same message in an IOException gives false, whether wrapped or not, so the check
        // goes by exception type and not by message text.
        assertFalse(DeployUtils.isAccessDeniedException(new PackageDeploymentServiceException(new IOException("Access is denied."))));
        assertFalse(DeployUtils.isAccessDeniedException(new IOException("Access is denied.")));
    }
}
