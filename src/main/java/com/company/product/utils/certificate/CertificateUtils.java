package com.company.product.utils.certificate;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed RSA certificates for the transporter, built with BouncyCastle on the default
 * JCA providers.
 */
public final class CertificateUtils {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String THUMBPRINT_ALGORITHM = "SHA-1";
    /** Backdated a little, so a host whose clock runs behind still accepts the certificate. */
    private static final Duration BACKDATE = Duration.ofDays(1);
    private static final long VALIDITY_YEARS = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CertificateUtils() {
    }

    /**
     * A new RSA 2048 key pair and a root certificate for it, signed with its own key
     * (SHA256withRSA): subject subjectDn, issuer issuerDn (both X.500 names such as
     * "CN=Example"), a CA certificate valid for 10 years.
     */
    public static X500PrivateCredential createRootCredential(String subjectDn, String issuerDn, String alias)
            throws GeneralSecurityException, IOException, OperatorCreationException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        keyPairGenerator.initialize(KEY_SIZE, RANDOM);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        Instant now = Instant.now();
        Date notBefore = Date.from(now.minus(BACKDATE));
        Date notAfter = Date.from(now.plus(VALIDITY_YEARS * 365, ChronoUnit.DAYS));
        // A positive serial number of 64 random bits.
        BigInteger serial = new BigInteger(64, RANDOM).add(BigInteger.ONE);

        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(issuerDn), serial, notBefore, notAfter, new X500Name(subjectDn), keyPair.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                        | KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .addExtension(Extension.subjectKeyIdentifier, false,
                        extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        certificate.verify(keyPair.getPublic());
        return new X500PrivateCredential(certificate, keyPair.getPrivate(), alias);
    }

    /**
     * The credential as PEM text: its certificate ("CERTIFICATE") followed by its private key
     * as unencrypted PKCS#8 ("PRIVATE KEY"), so the transporter can serve with it.
     */
    public static Certificate createCertificate(X500PrivateCredential credential) throws IOException {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(pem)) {
            pemWriter.writeObject(credential.getCertificate());
            pemWriter.writeObject(new JcaPKCS8Generator(credential.getPrivateKey(), null));
        }
        return new Certificate(pem.toString());
    }

    /**
     * The SHA-1 digest of the certificate's DER encoding (20 bytes).
     */
    public static byte[] getThumbPrint(X509Certificate certificate) throws GeneralSecurityException {
        return MessageDigest.getInstance(THUMBPRINT_ALGORITHM).digest(certificate.getEncoded());
    }
}
