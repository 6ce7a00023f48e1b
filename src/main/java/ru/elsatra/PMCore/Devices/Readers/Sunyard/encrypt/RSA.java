/*
 * Encrypts and decrypts byte arrays with RSA in ECB mode with PKCS#1 padding. The key is either
 * passed in by the caller or built from the decimal modulus and exponent constants below.
 * Single-block calls go straight to Cipher.doFinal. The BigData calls split plaintext into
 * 117-byte pieces, encrypt each piece through cryptData and join the 128-byte results, and
 * decryptBigData reverses this by cutting its input into 128-byte blocks. Every cipher path first
 * runs checkArgument, so null or empty input gives a null result instead of an exception. Keys can
 * also come from Base64 X.509 text or from a newly generated 1024-bit pair.
 */
package ru.elsatra.PMCore.Devices.Readers.Sunyard.encrypt;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds no instance fields; instances only serve to call instance methods such as getPublicKey and
 * the BigData helpers.
 */
public class RSA {

    /**
     * 只支持绑定RSA加密，ECB模式，PKCS#1填充方式 RSAWithECB
     */
    private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * Output size of one RSA block for a 1024-bit modulus: every encrypted piece is 128 bytes,
     * matching the key size used by generateKey.
     */
    private static final int ENCRYPT_SEPLENGTH = 128; // 加密结果分块长度
    /**
     * Largest plaintext one PKCS#1 v1.5 block can hold with a 128-byte modulus, because the
     * padding takes at least 11 bytes (128 - 11 = 117).
     */
    private final static int INITIALDATA_MAX = 117; // 初始数据要分块的长度

    /**
     * Decimal strings that getDefaultPublicKey and getDefaultPrivateKey parse through BigInteger
     * on every call; no default key is cached.
     */
    private final static String DEFAULT_PUBLICKEY_MODULUS = "118657754604976719947181977085873900999459435601616166007407560958657141225724084355752978239870977149994155920949348583431181474675250558569874758761799641637379807550341691442329700921142396694455392099789954616354114559085071880924240253421700038251150377870135881143688305201461509807026670166932247506769";
    private final static String DEFAULT_PUBLICKEY_EXPONENT = "65537";
    private final static String DEFAULT_PRIVATE_MODULUS = "99489489895497491348868555781736333721422192878729860756207701241428769267831178760708897439561871989217147794284640301993998628096748278244849340770644676658960788214192798058552559915783434124768998121212684117103178709757773340674695390998563259744123915170575863627742594911936667618836171022610296114059";
    private final static String DEFAULT_PRIVATE_EXPONENT = "PRIVATE_EXPONENT_PLACEHOLDER";

    /**
     * Shared guard for the cipher paths: it logs to standard output and returns false for a null
     * array, a null key or a zero-length array, and callers turn that into a null result rather
     * than throwing. The type parameter only lets it accept both PublicKey and PrivateKey.
     */
    private static <T> boolean checkArgument(byte[] paramArray, T key) {
        if (null == paramArray || null == key) {
            System.out.println("Argument must be not null");
            return false;
        }
        if (0 == paramArray.length) {
            System.out.println("Argument must be not empty");
            return false;
        }
        return true;
    }

    // 单段加密，按密钥类型选择私钥或公钥
    private <T> byte[] cryptData(byte[] in, T key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Dispatches on the runtime key type, and any other object falls through to null; the
        // BigData wrappers only pass PublicKey or PrivateKey, so they never reach that branch.
        if (key instanceof PrivateKey) {
            return privateKeyCrypt(in, (PrivateKey) key);
        } else if (key instanceof PublicKey) {
            return publicKeyCrypt(in, (PublicKey) key);
        }
        return null;
    }

    // 分段加密
    private <T> byte[] cryptBigData(byte[] in, T key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Example with 300 input bytes: remainder = 300 % 117 = 66 and divisor = 2, so
        // divide_outside is 1 and three pieces of 117, 117 and 66 bytes are encrypted, giving 3 *
        // 128 = 384 output bytes. An exact multiple such as 234 gives two pieces and no extra
        // block.
        if (!checkArgument(in, key))
            return null;
        byte[] encryptFinal = null;
        int remainder = 0; // 余数
        int divisor = 0; // 分块加密的次数（商）
        int divide_outside = 0; // 除出来的商（是否要额外加1的标志）
        int datalength = in.length; // 需要加密的初始数据的长度

        remainder = datalength % INITIALDATA_MAX;
        divisor = datalength / INITIALDATA_MAX;
        if (remainder > 0) {
            divide_outside = 1;
        } else {
            divide_outside = 0;
        }
        byte[][] dataArray = new byte[divisor + divide_outside][];
        // The 128-byte rows allocated here are replaced by the arrays cryptData returns, so this
        // allocation only fixes the row count.
        byte[][] afterEncrypted = new byte[divisor + divide_outside][ENCRYPT_SEPLENGTH];

        // 数据拷贝
        int index = 0, flag = 0;
        // flag ends at the offset just past the last full piece, which is where the short tail is
        // copied from.
        for (; index < divisor; index++) {
            dataArray[index] = new byte[INITIALDATA_MAX];
            System.arraycopy(in, index * INITIALDATA_MAX, dataArray[index], 0, INITIALDATA_MAX);
            flag += INITIALDATA_MAX;
        }
        if (remainder > 0) {
            dataArray[index] = new byte[remainder];
            System.arraycopy(in, flag, dataArray[index], 0, remainder);
        }

        // 分段加密
        for (int i = 0; i < dataArray.length; i++) {
            afterEncrypted[i] = cryptData(dataArray[i], key);
        }

        // 重组加密结果
        encryptFinal = new byte[(divisor + divide_outside) * ENCRYPT_SEPLENGTH];
        for (int i = 0; i < dataArray.length; i++) {
            // Each block is copied as exactly 128 bytes, so this relies on every cipher output
            // being 128 bytes long, which holds for a 1024-bit key.
            System.arraycopy(afterEncrypted[i], 0, encryptFinal, i * ENCRYPT_SEPLENGTH, ENCRYPT_SEPLENGTH);
        }
        return encryptFinal;
    }

    // 分段解密，输入按128字节分块
    private <T> byte[] decryptBigData(byte[] in, T key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // Input is expected to be a whole number of 128-byte blocks; bytes past the last full
        // block are dropped by the integer division below.
        if (!checkArgument(in, key))
            return null;
        int dataMaxLength = 0;
        int divisor = in.length / ENCRYPT_SEPLENGTH;// 分块解密的次数（商）
        byte[][] dataArray = new byte[divisor][ENCRYPT_SEPLENGTH];
        byte[][] afterSplit = new byte[divisor][];
        for (int index = 0; index < divisor; index++) {
            System.arraycopy(in, index * ENCRYPT_SEPLENGTH, dataArray[index], 0, ENCRYPT_SEPLENGTH);
            afterSplit[index] = decryptData(dataArray[index], key);
            // The sum of decrypted lengths sizes the output exactly: the 384 bytes from the
            // 300-byte example decrypt to pieces of 117, 117 and 66, so dataMaxLength is 300.
            dataMaxLength += afterSplit[index].length;
        }
        byte[] decryptFinal = new byte[dataMaxLength];
        int destPos = 0;
        // Every block except the last is expected to decrypt to 117 bytes, as cryptBigData
        // produced them, and is placed back at a multiple of 117.
        for (int index = 0; index < (divisor - 1); index++) {
            System.arraycopy(afterSplit[index], 0, decryptFinal, index * INITIALDATA_MAX, INITIALDATA_MAX);
            destPos += INITIALDATA_MAX;
        }

        // The last block fills whatever remains; in the example destPos is 234, so 300 - 234 = 66
        // bytes are copied.
        System.arraycopy(afterSplit[divisor - 1], 0, decryptFinal, destPos, decryptFinal.length - destPos);
        return decryptFinal;
    }

    // 单段解密，按密钥类型选择公钥或私钥
    private <T> byte[] decryptData(byte[] in, T key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Same type dispatch as cryptData but for decryption; key objects of any other type yield
        // null.
        if (key instanceof PublicKey) {
            return publicKeyDecrypt(in, (PublicKey) key);
        } else if (key instanceof PrivateKey) {
            return privateKeyDescrypt(in, (PrivateKey) key);
        }
        return null;
    }

    /**
     * Builds a fresh key from the default constants on each call through a throwaway RSA instance,
     * because getPrivateKey is an instance method.
     */
    private static PrivateKey getDefaultPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

        // 默认私钥
        PrivateKey key = new RSA().getPrivateKey(DEFAULT_PRIVATE_MODULUS, DEFAULT_PRIVATE_EXPONENT);
        return key;
    }

    private static PublicKey getDefaultPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

        // 默认公钥
        PublicKey pk = new RSA().getPublicKey(DEFAULT_PUBLICKEY_MODULUS, DEFAULT_PUBLICKEY_EXPONENT);
        return pk;
    }

    /**
     * Default-key overloads like this one add the key-parsing exception InvalidKeySpecException to
     * the throws list of the two-argument version they call.
     */
    public static byte[] privateKeyCrypt(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return privateKeyCrypt(in, getDefaultPrivateKey());
    }

    public static byte[] privateKeyDescrypt(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return privateKeyDescrypt(in, getDefaultPrivateKey());
    }

    public static byte[] publicKeyCrypt(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return publicKeyCrypt(in, getDefaultPublicKey());
    }

    public static byte[] publicKeyDecrypt(byte[] in, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!checkArgument(in, publicKey))
            return null;

        // A new Cipher is created on every call, so these static methods share no cipher state;
        // doFinal here handles exactly one RSA block.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(in);
    }

    /**
     * This default-key variant delegates to publicKeyDecrypt, passing the built-in public key.
     */
    public static byte[] publicKeyDescrypt(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return publicKeyDecrypt(in, getDefaultPublicKey());
    }

    /**
     * <p>
     * 生成密钥对
     * </p>
     *
     * @return KeyPair
     * @throws NoSuchAlgorithmException
     */
    public KeyPair generateKey() throws NoSuchAlgorithmException {
        // The 1024-bit size matches the 128-byte and 117-byte block lengths that the BigData
        // methods rely on.
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(1024, new SecureRandom());
        KeyPair keyPair = keyPairGen.generateKeyPair();
        return keyPair;
    }

    /**
     * 获取私钥
     */
    public PrivateKey getPrivateKey(String modulusStr, String exponentStr)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Only the modulus string is trimmed; both strings must be base-10 digits, or the
        // BigInteger constructor throws NumberFormatException.
        BigInteger modulus = new BigInteger(modulusStr.trim());
        BigInteger exponent = new BigInteger(exponentStr);
        RSAPrivateKeySpec rsapk = new RSAPrivateKeySpec(modulus, exponent);
        KeyFactory fac = KeyFactory.getInstance("RSA");
        PrivateKey priv = fac.generatePrivate(rsapk);
        return priv;
    }

    public PublicKey getPubKeyFromString(String pubKey) {
        PublicKey publicKey = null;
        try {
            // Expects Base64 text of an X.509 SubjectPublicKeyInfo encoding; either of the two
            // caught key exceptions leaves publicKey null, so the method returns null.
            byte[] keyBytes = Base64.decode(pubKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * 获取公钥
     */
    public PublicKey getPublicKey(String modulusStr, String exponentStr)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        BigInteger modulus = new BigInteger(modulusStr.trim());
        BigInteger exponent = new BigInteger(exponentStr);
        RSAPublicKeySpec rsapk = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory fac = KeyFactory.getInstance("RSA");
        PublicKey pub = fac.generatePublic(rsapk);
        return pub;
    }

    /**
     * These default-key BigData helpers call the two-argument overloads below, which route into
     * cryptBigData or decryptBigData.
     */
    public byte[] privateKeyCryptBigData(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return privateKeyCryptBigData(in, getDefaultPrivateKey());
    }

    public byte[] privateKeyDecryptBigData(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return privateKeyDecryptBigData(in, getDefaultPrivateKey());
    }

    public byte[] publicKeyCryptBigData(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return publicKeyCryptBigData(in, getDefaultPublicKey());
    }

    public byte[] publicKeyDecryptBigData(byte[] in) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return publicKeyDecryptBigData(in, getDefaultPublicKey());
    }

    // 私钥加密
    public static byte[] privateKeyCrypt(byte[] in, PrivateKey privateKey) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!checkArgument(in, privateKey))
            return null;

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // ENCRYPT_MODE with a private key yields a PKCS#1 block that the matching public key opens
        // through publicKeyDecrypt.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        return cipher.doFinal(in);
    }

    // 私钥解密
    public static byte[] privateKeyDescrypt(byte[] in, PrivateKey privateKey) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!checkArgument(in, privateKey))
            return null;

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(in);
    }

    // 公钥加密
    public static byte[] publicKeyCrypt(byte[] in, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!checkArgument(in, publicKey))
            return null;

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(in);
    }

    // 私钥加密，分段
    public byte[] privateKeyCryptBigData(byte[] in, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The generic helper dispatches on key type, so the private-key and public-key variants
        // share the same splitting logic.
        return cryptBigData(in, key);
    }

    // 私钥解密，分段
    public byte[] privateKeyDecryptBigData(byte[] in, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptBigData(in, key);
    }

    // 公钥加密，分段
    public byte[] publicKeyCryptBigData(byte[] in, PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return cryptBigData(in, key);
    }

    // 公钥解密，分段
    public byte[] publicKeyDecryptBigData(byte[] in, PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptBigData(in, key);
    }
}
