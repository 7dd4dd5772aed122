package com.cj.eval;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class EvalCode extends TagSupport
{
    private PageContext pageContext;
    
    private static Random rand = new Random(); // used for uniqueness
    private static Object uniqueIdLock = new Object(); 
    private static Object cacheIdLock    = new Object();
    private static final char fillchar = '=';
    private static final String cvt =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@$";

    private static int HOW_LONG = 7;
    
    private String code          = null;        // the code
    private String separator     = System.getProperty("file.separator");
    private String cacheDir      = null;
    private StringBuffer bits    = null;
    private boolean cond         = true;        // if false, the tag is ignored.

    
/**************************************************************************
* set the condition for the tag. The tag will execute only if the cond
* parameter is true.
* //func  setCond [public]
* //parm  cond A boolean variable
* //used  EvalCode [internal]
**************************************************************************/
    public void setCond(boolean cond) {
        this.cond = cond;
    }
/**************************************************************************
* get the condition for the tag. The tag will execute only if the cond
* parameter is true.
* //func  getCond [public]
*
* //used  EvalCode [internal]
**************************************************************************/              
    public boolean getCond () {
        return cond;
    }    
/**************************************************************************
* set the JSP code to be executed
* //func  setCode [public]
* //parm  code  The JSP Code
* //used  EvalCode [internal]
**************************************************************************/
    public void setCode(String code) {
        this.code = code;
    }
/**************************************************************************
* get the code of the JSP
* //func  getCode [public]
*
* //used  EvalCode [internal]
**************************************************************************/    
    public String getCode () {
        return code;
    } 
/**************************************************************************
* set the pageContext
* //func setPageContext [public]
* //parm  pageContext passed by the container
* //used  EvalCode [internal]
**************************************************************************/    
    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }
/**************************************************************************
* set the cacheDir where we keep the generated JSPs
* //func setCacheDir [public]
* //parm  cacheDir which is the name of the cache directory
* //used  EvalCode [internal]
**************************************************************************/    
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }    
/**************************************************************************
* get the Cache Directory
* //func getCacheDir [public]
*
* //used  EvalCode [internal]
**************************************************************************/
    public String getCacheDir() {
      return cacheDir;
    }
/**************************************************************************
* write the output of the jsp tag
* //func doEndTag [public]
*
* //used  EvalCode [internal]
**************************************************************************/    
    public int doEndTag () throws JspException {

    if (!cond) {
      dropData();
      return EVAL_PAGE;
    }

    // translate and save
    String sCode = translate(code);
    String dir = getDir();
    String tmpFile = null;

    boolean flush = !pageContext.getOut().isAutoFlush();

    if ( cacheDir != null ) {
      String tmpDir = dir;
      if ( !(tmpDir.endsWith("\\") || tmpDir.endsWith("/")) ) {
        tmpDir = tmpDir + separator;
      }
      
      String realCacheDir = cacheDir;
      if ( !( realCacheDir.endsWith("\\") || realCacheDir.endsWith("/") )) {
        realCacheDir = realCacheDir + separator;
      }
      
      File cachedir = new File(tmpDir + cacheDir);
      if ( cachedir == null ) {
        throw new javax.servlet.jsp.JspException("eval:could not use cache directory " + cacheDir);
      }
      
      if ( cachedir.isDirectory() == false ) {
        throw new javax.servlet.jsp.JspException("eval:could not use cache directory " + cacheDir);
      }
      
      if ( cachedir.canRead() == false || cachedir.canWrite() == false) {
        throw new javax.servlet.jsp.JspException("eval:could not read/write cache directory " + cacheDir);
      }
  
      MessageDigest md = null;
      try {
        md = MessageDigest.getInstance("SHA");
      }
      catch(Exception iox) {
        throw new javax.servlet.jsp.JspException("eval: could not calculate digest. " + iox.toString());
      }    
  
      md.update(sCode.getBytes());
  
      byte[] arr = md.digest();

      bits = new StringBuffer("00000000");      

      tmpFile = realCacheDir + encode(arr, arr.length) + ".jsp";
        
      boolean exists=true;
      
      synchronized (cacheIdLock) {

        File file = new File(tmpDir + tmpFile);
        if ( file == null ) {
          exists = false;
        }
        else {
          if ( file.isFile() == false ) {
            exists = false;
          }
          else {
            if ( file.canRead() == false ) {
              exists = false;
            }
          }
        }
      
        if ( exists == false ) {
          try {
            FileOutputStream os = new FileOutputStream (tmpDir + tmpFile);
            os.write(sCode.getBytes());
            os.close();
          }
          catch (Exception e) {
            throw new JspException("eval:Could not create temp file " + e.getMessage());
          }   
        }
      }
    }
    else {
          tmpFile = getFile();
             
          try {
              FileOutputStream os = new FileOutputStream (dir + separator + tmpFile);
              os.write(sCode.getBytes());
              os.close();
          }
          catch (Exception e) {
              throw new JspException("eval:Could not create temp file " + e.getMessage());
          }
    }          

    try {
      if (flush) {
        pageContext.getOut().flush();
      }
      pageContext.include(tmpFile);
      if (flush) {
        pageContext.getOut().flush();
      }
    }
    catch (Exception e) {
        if ( cacheDir == null ) {
          new File(dir + separator + tmpFile).delete();
        }
        throw new JspException("eval:Could not include temp file " + e.getMessage());
    }
  
    if ( cacheDir == null ) {
      try { 
        File file = new File(dir + separator + tmpFile);
        file.delete();
      }
      catch (Exception iox) {
        throw new JspException("eval:Could not delete temp file " + iox.getMessage());
      }
    }

  dropData();
  return EVAL_PAGE;
  }    
/**************************************************************************
* translate the user's JSP: change the &lt; and &gt; entities back to
* < and >
* //func  translate [private]
* //parm  text which is some code
*
* //used  EvalCode [internal]
**************************************************************************/
  private String translate (String text) {


      text = replace(text, "&lt;", "<");
      text = replace(text, "&gt;", ">");

      return text;
  }
  
/**************************************************************************
* replace every occurrence of a target string within a string
*
* //func  replace [private]
* //parm  oldt the original text
* //parm  target old value
* //parm  newt new value
*
* //used  EvalCode [internal]
**************************************************************************/  
    private String replace (String oldt, String target, String newt ) {
      StringBuffer sb = new StringBuffer("");

      int pos;
      
      String prevt = oldt;
      while (prevt.length() > 0) {
        pos = prevt.indexOf(target);
        if (pos < 0) break;
        if (pos > 0) {
          sb.append(prevt.substring(0, pos));
        }
        sb.append(newt);
        if (pos + target.length() >= prevt.length() ) {
          prevt = "";
        }
        else {
          prevt = prevt.substring(pos + target.length());
        }
      }
      if (prevt.length() > 0) {
        sb.append(prevt);
      }

      return sb.toString();
    }   
  
/**************************************************************************
* create a JSP file name
* //func getFile [private]
*
* //used  EvalCode [internal]
**************************************************************************/    
    private String getFile() {
      return getUniqueId() + ".jsp";
    }
 
/**************************************************************************
* get the server directory where the actual JSP resides
* //func  getDir [private]
*
* //used  EvalCode [internal]
**************************************************************************/    
    private String getDir () {
        HttpServletRequest httpRequest = (HttpServletRequest) pageContext.getRequest();
        String path = httpRequest.getServletPath();
        String srvDirName = pageContext.getServletContext().getRealPath(path);
        return getDirectory(srvDirName);  
    }    
  
/**************************************************************************
* create a unique identifier
* //func getUniqueId [private]
*
* //used  EvalCode [internal]
**************************************************************************/
    private String getUniqueId() {
      String id = "";
      synchronized (uniqueIdLock) {
      id = String.valueOf(System.currentTimeMillis());
      for (int i = 1; i <= HOW_LONG; i++ ) { 
        id += (int) (1.0 + (HOW_LONG * rand.nextDouble()) );
      }
      }
      return id;
    }
/**************************************************************************
* Reset the data to the defaults
* //func release [public]
*
* //used  EvalCode [internal]
**************************************************************************/
    public void release () {
        dropData();
    }

/**************************************************************************
* Reset the data to the defaults
* //func dropData [private]
*
* //used  EvalCode [internal]
**************************************************************************/    
    private void dropData () {
        code = null;
        cacheDir = null;
        bits = null;
        cond = true;
    }

/**************************************************************************
* get the directory of the current context. Ex. valid strings used are:
* /a/b/c and a:\a\b\c
*
* //func getDirectory [private]
* //parm  sDir  The target path
*
* //used  EvalCode [internal]
**************************************************************************/
  private String getDirectory (String sDir) {

      int loc;
      if (sDir == null) return null;

      loc = sDir.lastIndexOf("\\");
      if (loc < 0) {
          loc = sDir.lastIndexOf("/");
      }
      if (loc < 0) return sDir;

      sDir = sDir.substring(0, loc + 1);

      return sDir;
 }   
 
 /*************************************************************************
 * create a binary representation of a byte.
 * //func  toBinaryString [private]
 * //parm b  The byte
 *
 * //used  EvalCode [internal]
 **************************************************************************/
 private String toBinaryString(byte b) {
   String s =  Integer.toBinaryString((int)b);
     if (b < 0) {
       s = s.substring(s.length()-8,s.length());
     }
     while (s.length() < 8) {
       s = "0" + s;
     }   
   return s;
 }  

 /*************************************************************************
 * get the value of the 6-bit chunk of a bit string starting at st.
 * //func  getChunk [private]
 *
 * //used  EvalCode [internal]
 **************************************************************************/
 private int getChunk(String s, int st) {
   for (int i = 2; i <= 7; i++) {
     bits.setCharAt(i,s.charAt(st + i - 2)); 
   }
   return Integer.parseInt(bits.toString(),2);
 }
  
 /*************************************************************************
 * encode a string of bytes.
 * //func  encode [private]
 * //parm arr  The array of bytes
 * //parm len  The number of bytes to encode
 *
 * //used  EvalCode [internal]
 **************************************************************************/
 private String encode(byte[] arr, int len) {
   String s;
   StringBuffer sb = new StringBuffer();

   for (int i = 0; i < len; i += 3) {
     if (i+2 < len) {
       s = toBinaryString(arr[i]) + toBinaryString(arr[i+1])
         + toBinaryString(arr[i+2]);
       sb.append(cvt.charAt(getChunk(s,0)));
       sb.append(cvt.charAt(getChunk(s,6)));
       sb.append(cvt.charAt(getChunk(s,12)));
       sb.append(cvt.charAt(getChunk(s,18)));
     }
     else if (i+1 < len) {
       s = toBinaryString(arr[i])
         + toBinaryString(arr[i+1]) + "00";
       sb.append(cvt.charAt(getChunk(s,0)));
       sb.append(cvt.charAt(getChunk(s,6)));
       sb.append(cvt.charAt(getChunk(s,12)));
       sb.append(fillchar);
     }
     else {
       s = toBinaryString(arr[i]) + "0000";
       sb.append(cvt.charAt(getChunk(s,0)));
       sb.append(cvt.charAt(getChunk(s,6)));
       sb.append(fillchar);
       sb.append(fillchar);
     }
   }
   return sb.toString();
 } 
}
