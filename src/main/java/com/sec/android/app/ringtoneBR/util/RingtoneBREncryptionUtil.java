/*
 * Encrypts or decrypts a file with AES in CBC mode, with a header in front of the ciphertext.
 * encrypt opens the files and calls encryptStream or decryptStream, which write or read the IV and
 * optionally a salt, derive the key from the session key and wrap the stream in a cipher stream.
 * encrypt then copies through in 1 KB chunks. The key, salt and cipher are class-wide statics that
 * each stream setup overwrites. generatePBKDF2SecretKey reads the salt field, so the salt must be
 * set before it is called.
 */
package com.sec.android.app.ringtoneBR.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RingtoneBREncryptionUtil {

	private static SecretKeySpec secretKey;
	private static byte[] salt;
    private static Cipher cipher;
    
    public static SecretKeySpec generateSHA256SecretKey(String sessionKey) throws Exception 
    { 
	   MessageDigest digest = MessageDigest.getInstance("SHA-256"); 
	   digest.update(sessionKey.getBytes("UTF-8"));  //UTF-8
	   
	   // Only the first 16 of the 32 digest bytes are kept, giving an AES-128 key, and the same
	   // session key always gives the same key.
	   byte[] key128bit = new byte[16];
	   System.arraycopy(digest.digest(), 0, key128bit, 0, key128bit.length); 
	   
	   return new SecretKeySpec(key128bit, "AES"); 
   }

    public static byte[] generateEncryptSalt() throws NoSuchAlgorithmException{  
    	 SecureRandom sr = new SecureRandom();
    	 byte[] salt = new byte[16];
    	 sr.nextBytes(salt);
    	 return salt;
   }

    public static SecretKeySpec generatePBKDF2SecretKey(String sessionKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
    	
    	int iterations = 1000;
    	int keyLen = 256; //(bit)     // AES(128/256 bit)
    	char[] chars = sessionKey.toCharArray();

    	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    	// Uses the static salt rather than a parameter; 1000 iterations of HMAC-SHA1 produce 256
    	// bits, an AES-256 key.
    	PBEKeySpec pbeKeySpec = new PBEKeySpec(chars, salt, iterations, keyLen); 
    	SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
    	return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }

    public static  OutputStream encryptStream(OutputStream out, int SecurityLevel, String sessionKey)
            throws Exception {
    	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(iv);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        // The IV is written in clear at the start of the output, one block (16 bytes for AES)
        // long, so decryptStream can read it back first.
        out.write(iv);

        // Level 1 writes a fresh 16-byte salt after the IV and uses PBKDF2, and any other level
        // uses the SHA-256 key. The file layout is therefore IV+salt+ciphertext or IV+ciphertext,
        // and decryption must be given the same level.
        if(SecurityLevel == 1){
            salt = generateEncryptSalt();
            out.write(salt);
            secretKey = generatePBKDF2SecretKey(sessionKey);
        }else{
         	secretKey = generateSHA256SecretKey(sessionKey);
        }

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        return new CipherOutputStream(out, cipher);
    }

    public static  InputStream decryptStream(InputStream in, int SecurityLevel, String sessionKey)
                    throws Exception {
    	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[cipher.getBlockSize()];
        in.read(iv);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
                
        // Reads the salt back from the same position encryptStream wrote it, right after the IV.
        if(SecurityLevel == 1){
            salt = new byte[16];
        	in.read(salt);
        	secretKey = generatePBKDF2SecretKey(sessionKey);
        }else{
         	secretKey = generateSHA256SecretKey(sessionKey);
        }
        
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        return new CipherInputStream(in, cipher);
    }
    
    
    // Copies srcPath to desPath, encrypting (ActionType 1) or decrypting (ActionType 2) the content.
    public static boolean encrypt(String srcPath, String desPath, int SecurityLevel, String sessionKey, final int ActionType) {
        boolean return_value = true;

        InputStream in = null;
        OutputStream out = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        Log.d("RingtoneBREncryptionUtil","copyFile srcPath=" + srcPath + " desPath="+ desPath);
        
        try{
        	
        	// With an ActionType other than 1 or 2 no stream is opened, in stays null, the copy
        	// loop is skipped and true is returned.
        	if ( ActionType == 1) // encrypt
        	{
        		in = new FileInputStream(srcPath);
        		fos = new FileOutputStream(desPath);
   	    		out = encryptStream(fos, SecurityLevel, sessionKey);
        		
        	}
        	else if (ActionType == 2) // decrypt
        	{
        		fis = new FileInputStream(srcPath);
        		in = decryptStream(fis, SecurityLevel, sessionKey);
        		out = new FileOutputStream(desPath);
	
        	}        
        	
        	
            int numRead;
            byte[] buf = new byte[1024];
            while (in != null) {
                numRead = in.read(buf, 0, 1024);
                if (numRead==-1) {
                    break;
                }    
                out.write(buf, 0, numRead);
            }
            
        } catch(Exception ex){
            Log.e("RingtoneBREncryptionUtil","error : "+ ex);
            return_value = false;
        } finally {
        	try {
        		try {
        			// The cipher stream is closed first so its final padded block is written
        			// before the underlying file stream closes.
        			if ( out != null)
        				out.close();
        		} finally {
        			if ( fos != null)
        				fos.close();
        			if ( in != null)
        				in.close();
        			if ( fis != null)
        				fis.close();
        		}
        	} catch (IOException ioe) {
        		Log.e("RingtoneBREncryptionUtil","ioexception " + ioe);
        		return_value = false;
        	}               
        }
            return return_value;
         }

        
	
}
