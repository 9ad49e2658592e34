/*
 * Checks and records a license activation kept as files in the app's private files directory. A
 * key is hex text that decrypts to eight space-separated hex fields; validateKey checks their
 * checksum, matches the embedded id against the device's stored UUID record, and compares the
 * embedded issue and expiry dates with today, returning an index into STATUS_MESSAGES. The "UUID"
 * file holds a random id plus a launch counter raised on each load, and the "Time" file holds the
 * encrypted last-seen clock value so isTimeMonotonic can reject a clock moved backwards.
 * getStatusCode loads the saved key lazily, activate validates a new key and saves it, and
 * getStatusMessage turns the code into text or the expiry date that validateKey stored in the
 * static fields.
 */
package com.fenrovia.buildngo;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class LicenseChecker
{
  /**
   * Set only by markActivated after validateKey accepts a key; validateKey clears it on each call
   * that gets past its first two returns.
   */
  static boolean activated = false;
  /**
   * Expiry date of the last key that passed the checksum and UUID checks; the month is a
   * zero-based Calendar month.
   */
  private static int expiryYear, expiryMonth, expiryDay;
  
  /**
   * Device id cached from the UUID file by getUuid; null until the first validateKey call needs
   * it.
   */
  private static String uuid           = null;
  private static String activationKey  = null;
  /**
   * Replaced by the count read from the UUID file and then raised by one; before that file is
   * read, 100 still passes the greater-than-100 test in validateKey.
   */
  private static int    executeCount   = 100;

  // Status names, indexed by the codes returned from getStatusCode() and activate()
  public static final String[] STATUS_MESSAGES = {
		"VALID",
		"NO_ACTIVATION_KEY",
        "ACTIVATION_KEY_EXPIRED",
		"ERROR_UUID",
		"FILE_READ_ERROR",
		"INVALID_KEY",
		"EXECUTE_TIMES_EXCEED",
		"INCORRECT_TIME"
  };
  
  public static int getStatusCode(Context context)
  {                  
    if (BaseActivity.keepScreenOn)
      return 0;
    
    // If the file is missing or unreadable the exception is printed and activationKey stays null,
    // so the next call tries the file again.
    if (activationKey == null)
      loadActivationKey(context);

    int code;
    if (activationKey == null)
    {
      code = 1;
    }
    else
    {
      // A passing isTimeMonotonic also rewrites the Time file with the current time, so this runs
      // before the key is validated.
      if (!isTimeMonotonic(context))
      {
        code = 7; 
      }
      else
      {
        code = validateKey(context, activationKey);
      }
    }
    return code;
  }

  public static String getStatusMessage(Context context)
  {	  
    int code = getStatusCode(context);
    String message;
    
    if (code != 0)
    {
      message = STATUS_MESSAGES[code];
    }
    else     
    {        
      Calendar c = Calendar.getInstance();
      
      // Uses the expiry fields stored by the validateKey call inside getStatusCode; a stored month
      // of 11 prints as 12 because Calendar months start at zero.
      c.set(expiryYear, expiryMonth, expiryDay);
      message = "Expiration Date:" + DateFormat.format("yyyy/MM/dd", c);
    }
    return message;
  }

  private static void loadActivationKey(Context context)  
  {
    File f = new File(context.getFilesDir(), "ActivationKey");
    
    try
    {    
      RandomAccessFile raf = new RandomAccessFile(f, "r");
      byte[] bytes = new byte[(int)raf.length()];
      
      raf.readFully(bytes);
      raf.close();
      activationKey = new String(bytes);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static int activate(Context context, String key)
  {
    // getUuid writes a Time file right after creating a new UUID file, so a UUID file with no Time
    // file is answered with 7; with neither file, validateKey goes on to create both.
    if (new File(context.getFilesDir(), "Time").exists()) 
    {
      if (!isTimeMonotonic(context))
      {
        return 7;            
      }
    }
    else
    {
      if (new File(context.getFilesDir(), "UUID").exists())
      {
        return 7;      
      }            
    }
    
    int result = validateKey(context, key);
    
    if (result == 0)
    {
      try 
      {
        File f = new File(context.getFilesDir(), "ActivationKey");
        f.delete();
        FileOutputStream fos = new FileOutputStream(f);         
        
        activationKey = key;
        fos.write(key.getBytes());            
        fos.close();
        return 0;
      } 
      catch (Exception e) 
      {
        e.printStackTrace();
        return 4;
      }
    }
    return result;
  }
  
  private static void markActivated()
  {
    activated = true;            
  }
  
  private static void writeNewUuidFile(File f) throws IOException
  {
    FileOutputStream fos = new FileOutputStream(f);
    
    // Record is the random UUID's 32 hex characters without dashes, a space, and a count of 0.
    String uuidRecord = UUID.randomUUID().toString().replaceAll("-", "") + " " + Integer.toString(0);
     
    fos.write(uuidRecord.getBytes());
    fos.close();
  }
   
  private static String readUuidAndIncrement(File f) throws IOException
  {
    RandomAccessFile fis = new RandomAccessFile(f, "r");
    byte[] bytes = new byte[(int)fis.length()];
    
    fis.readFully(bytes);
    fis.close();
    
    String uuid = "";
    
    // Reads "id count"; for example "ab12 5" sets executeCount to 6 and rewrites the file as "ab12
    // 6". With no count field, the current executeCount is raised instead.
    String[] strs = (new String(bytes)).split(" ");
    
    for (int i = 0; i < strs.length; i ++)
    {
      if (i == 0)
      {
        uuid= strs[0];
      }
      else if (i == 1)
      {
        executeCount = Integer.parseInt(strs[1]);
      }
    }
    
    ++ executeCount;
    String uuidRecord = uuid + " " + Integer.toString(executeCount);
    f.delete();
    FileOutputStream fos = new FileOutputStream(f);
     
    fos.write(uuidRecord.getBytes());
    fos.close();
    return new String(uuid);
  }
  
  static public boolean isTimeMonotonic(Context context)
  {
    File f = new File(context.getFilesDir(), "Time");
    
    try 
    {
      // Returns true only when the stored value decrypts to a time at or before now; a missing
      // file, any read or decrypt failure, or a stored time in the future gives false.
      RandomAccessFile raf = new RandomAccessFile(f, "r");
      byte[] bytes = new byte[(int)raf.length()];
       
      raf.readFully(bytes);
      raf.close();
      
      long l;
      
      try
      {
        l = Long.parseLong(decrypt(new String(bytes)));
      }
      catch (Exception e)
      {
        return false;
      }
       
      long current = System.currentTimeMillis();
      
      if (l <= current)
      {
        f.delete();
        
        FileOutputStream fos = new FileOutputStream(f);
         
        fos.write(encrypt(Long.toString(current)).getBytes());
        fos.close();
        return true;
      }
    }
    catch (Exception e) 
    {
    }
    
    return false;
  }
  
  public static String encrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
  {    
    // aes secret key from the stored hex key
    SecretKeySpec key = new SecretKeySpec(hexToBytes(CryptoKeys.aesKeyHex), "AES");

    // get the cipher algorithm for AES
    Cipher c = Cipher.getInstance("AES");

    c.init(Cipher.ENCRYPT_MODE, key, c.getParameters());

    byte[] encVal = c.doFinal(input.getBytes());

    // Uppercase hex text is what decrypt reads back through hexToBytes.
    return toHexString(encVal);
  }
  
  private static byte[] hexToBytes(String str)
  {
    // Two characters per byte, a trailing odd character is dropped and any pair that is not hex
    // becomes 0; for example "0AZZ1" gives {0x0A, 0x00}.
    byte[] b = new byte[str.length() / 2];
    
    for (int i = 0; i < b.length; i ++)
    {
      int n;
      try 
      {
        n = Integer.parseInt(str.substring(i * 2, 2 + (i * 2)), 16);
      }
      catch (Exception e) 
      {
        n = 0;
      }
      
      b[i] = (byte)n;      
    }
    return b;
  }
  
  public static String decrypt(String input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // aes secret key from the stored hex key
    SecretKeySpec key = new SecretKeySpec(hexToBytes(CryptoKeys.aesKeyHex), "AES");

    // get the cipher algorithm for AES
    Cipher c = Cipher.getInstance("AES");
    
    // decrypt the text
    c.init(Cipher.DECRYPT_MODE, key); 

    byte[] decryptedValue = c.doFinal(hexToBytes(input));    
    return new String(decryptedValue);
  } 

  private static String toHexString(byte[] bytes)
  {
      StringBuffer hexString = new StringBuffer(bytes.length*2);
      for (int i=0; i < bytes.length; i++) 
      {
          // Masking with 0xFF maps the signed byte to 0..255, so byte 5 becomes "05" after padding
          // and byte -1 becomes "FF".
          String byteString = Integer.toHexString(0xFF & bytes[i]);
          
          if (byteString.length() < 2)
          {
        	  hexString.append('0');
          }
          hexString.append(byteString);
      }
      return hexString.toString().toUpperCase();
  }
  
  private static synchronized int validateKey(Context context, String key)
  {            
    if (BaseActivity.keepScreenOn)
      return 0;
    
    // Code 6 is EXECUTE_TIMES_EXCEED, reached once the stored launch count exceeds 100.
    if (executeCount > 100)
    {
      return 6;        
    }
    
    activated = false;
    
    if (uuid == null)
    {
      // On the first call this creates the UUID and Time files if needed and raises the launch
      // count.
      getUuid(context);
    }

    String str = null;
    
    try
    {
      str = decrypt(key);
    }
    catch (GeneralSecurityException e)
    {
      e.printStackTrace();
      return 5;        
    }
   
    // Decrypted key fields: checksum uuid year month day expiryYear expiryMonth expiryDay (hex)
    String[] strs = str.split(" ");
    int     year = 0, month = 0, day = 0, expiryYear = 0, expiryMonth = 0, expiryDay = 0, checksum = 10000000;
    String  uuid = null;
    int     index = 0;
    
    for (String s:strs)
    {
      if (index == 0)
      {
        try
        {
          checksum = Integer.parseInt(s, 16);
        }
        catch (Exception e) 
        {
          return 5;            
        }            
      }
      else if (index == 1)
      {
        byte[] bytes = hexToBytes(s);
        // The sum is held in a byte, so it wraps: id bytes 0x01 and 0x02 give 3, and a first field
        // of 20 hex (32) leaves 29, which the six date fields must then add up to.
        byte   checksumPart = 0;
          
        for (byte b:bytes)
        {
          checksumPart += b;
        }            
        
        checksum -= checksumPart;            
        uuid = s;
      }
      else if (index == 2)
      {
        year = Integer.parseInt(s, 16);
      }
      else if (index == 3)
      {
        month = Integer.parseInt(s, 16);
      }
      else if (index == 4)
      {
        day = Integer.parseInt(s, 16);
      }
      else if (index == 5)
      {
        expiryYear = Integer.parseInt(s, 16);
      }
      else if (index == 6)
      {
        expiryMonth = Integer.parseInt(s, 16);
      }
      else if (index == 7)
      {
        expiryDay = Integer.parseInt(s, 16);
      }
      
      index ++;
    }
    
    // Code 5 is INVALID_KEY: there must be exactly eight fields and the date fields must sum to
    // the checksum left after subtracting the id part.
    if ((index != 8) || ((year + month + day + expiryYear + expiryMonth + expiryDay) != checksum))
    {
      return 5;        
    }
    
    // Code 3 is ERROR_UUID: the key was issued for a different device id.
    if (uuid.compareTo(LicenseChecker.uuid) != 0)
    {
      return 3;        
    }
    
    Calendar dt = Calendar.getInstance();
    dt.set(year, month, day);
    
    Calendar c = Calendar.getInstance();
    
    // Stored before the date checks, so these fields are updated even when the call ends with 2 or
    // 7.
    LicenseChecker.expiryYear  = expiryYear;             
    LicenseChecker.expiryMonth = expiryMonth;             
    LicenseChecker.expiryDay   = expiryDay;             
   
    // Calendar.set keeps the time of day from when dt was made, so the comparisons below compare
    // moments; a key issued or expiring today is accepted here by day instead.
    if ((c.get(Calendar.YEAR) == year) && (c.get(Calendar.MONTH) == month) && (c.get(Calendar.DATE) == day))    
    {
      markActivated();
      return 0;        
    }

    if ((c.get(Calendar.YEAR) == expiryYear) && (c.get(Calendar.MONTH) == expiryMonth) && (c.get(Calendar.DATE) == expiryDay))    
    {
      markActivated();
      return 0;        
    }
    
    // An issue date later than now gives 7, INCORRECT_TIME.
    if (dt.after(Calendar.getInstance()))
    {
      return 7;        
    }
    
    dt.set(expiryYear, expiryMonth, expiryDay);
    
    // An expiry already passed gives 2, ACTIVATION_KEY_EXPIRED; any date between issue and expiry
    // is accepted.
    if (dt.before(Calendar.getInstance()))
    {
      return 2;        
    }
   
    markActivated();
    return 0;
  }
  
  static synchronized String getUuid(Context context)
  {
    if (uuid == null)
    {
      // First run writes a UUID record with count 0 and a Time file holding the current time, then
      // reads the record back, so the count becomes 1.
      File f = new File(context.getFilesDir(), "UUID");
      
      try 
      {
        if (!f.exists())
        {
          // Create a new UUID file
          writeNewUuidFile(f); 
          // When the file is new we reset the Time accordingly
          File timeFile = new File(context.getFilesDir(), "Time");
          timeFile.delete();
          FileOutputStream fos = new FileOutputStream(timeFile);
          fos.write(encrypt(Long.toString(System.currentTimeMillis())).getBytes());
          fos.close();
          isTimeMonotonic(context);
        }
        // Load the UUID whether the file is new or not
        uuid = readUuidAndIncrement(f);
      }
      catch (Exception e) 
      {
        // Any file or cipher failure becomes an unchecked exception that propagates out of
        // validateKey and getStatusCode.
        throw new RuntimeException(e);
      }
    }
    return uuid;
  }
}
