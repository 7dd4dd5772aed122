package com.cj.eval;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class EvalBodyTag extends BodyTagSupport {
    
    PageContext pageContext;     // the pageContext passed by the container
    private String id     = null;        // the id value
    private String sBody  = null;        // the body
    private boolean cond  = true;        // if false, the tag is ignored.
    
    private static Random rand = new Random(); // used for uniqueness
    private String separator = System.getProperty("file.separator");
    private static Object uniqueIdLock = new Object(); 
    private static int HOW_LONG = 7;
    
/**************************************************************************
* set the condition for the tag. The tag will execute only if the cond
* parameter is true.
* //func  setCond [public]
* //parm  cond A boolean variable
* //used  EvalBodyTag [internal]
**************************************************************************/
    public void setCond(boolean cond) {
        this.cond = cond;
    }
/**************************************************************************
* get the condition for the tag. The tag will execute only if the cond
* parameter is true.
* //func  getCond [public]
*
* //used  EvalBodyTag [internal]
**************************************************************************/              
    public boolean getCond () {
        return cond;
    }   
/**************************************************************************
* setthe id (variable name) for the tag. The id value should be a string.
* if the id value is null, the results of the JSP tag will be printed
* in the output stream.  
* //func setId [public]
* //parm  id  A variable name
* //used  EvalBodyTag [internal]
**************************************************************************/
    public void setId(String id) {
        this.id = id;
    }
/**************************************************************************
* get the id (variable name) for the tag.
* //func getId [public]
* //used EvalBodyTag [internal]
**************************************************************************/    
    public String getId() {
        return id;
    }
/**************************************************************************
* set the pageContext
* //func setPageContext [public]
* //parm  pageContext passed by the container
* //used  EvalBodyTag [internal]
**************************************************************************/    
    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }
    
/**************************************************************************
* After the body is processed, the trimmed contents are saved in an
* internal member variable and the body is cleared. The code for the JSP
* is evaluated in doEndTag.
* //func doAfterBody [public]
*
* //used  EvalBodyTag [internal]
**************************************************************************/    
    public int doAfterBody() throws JspException {
      BodyContent bodyContent = getBodyContent();
      if (bodyContent == null) {
        sBody = "";
      }
      else
      {
        sBody = bodyContent.getString();
        if (sBody == null) {
          sBody = "";
        }
        else {
          sBody = sBody.trim();
        }
        bodyContent.clearBody();
      }
      
      return SKIP_BODY;
    }
/**************************************************************************
* write the output of the jsp tag to the user's output, or store it in
* the page attribute named by id
* //func doEndTag [public]
*
* //used  EvalBodyTag [internal]
**************************************************************************/    
    public int doEndTag() throws JspException {
   
      if (!cond) {
          dropData();
          return EVAL_PAGE;
      }
         
      if (sBody == null) {
         sBody = "";
      }

      if ("".equals(sBody) == true) {
       // could be id tag or scriptlet
       if (id != null) {
          pageContext.setAttribute(id, sBody, PageContext.PAGE_SCOPE);
       }
      }
      else {
            String file = getFile();
            String dir = getDir();
            String fullFile = dir + separator + file;
        try {
            FileOutputStream os = new FileOutputStream(fullFile);
            os.write(sBody.getBytes());
            os.close();
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            throw new JspException("evalBody: could not create temp file " + e.getMessage());
        }       
       
        // now save the current output stream
        BodyContent captureOut = pageContext.pushBody();
      
        // include everything. The contents are captured in captureOut
        try {
            pageContext.include(file);
        }
        catch (Exception e) {
          e.printStackTrace(System.out);
          pageContext.popBody();
          new File(fullFile).delete();
          throw new JspException("evalBody: could not include file " + file);
        }      
      
        String output = captureOut.getString();

        // restore the saved output stream
        pageContext.popBody();
      
          if (id != null) {
            pageContext.setAttribute(id, output, PageContext.PAGE_SCOPE);
          }
          else {
            try {
                pageContext.getOut().write(output);
            }
            catch (Exception e) {
              new File(fullFile).delete();
              throw new JspException("evalBody: could not write data");
            }
          }     
        try {
            File f = new File(fullFile);
            f.delete();
        }
        catch (Exception iox) {
            throw new JspException("evalBody: could not delete temp file " + iox.getMessage());
        }

      }
      dropData();
      return EVAL_PAGE;
    }     
/**************************************************************************
* drop the data, releasing the data structures used by the tag
* //func  release [public]
*
* //used  EvalBodyTag [internal]
**************************************************************************/    
    
    public void release () {
        dropData();
    }


/**************************************************************************
* reset the data to the defaults
* //func  dropData [private]
*
* //used  EvalBodyTag [internal]
**************************************************************************/    
    private void dropData () {
        id = null;
        sBody = null;
        cond = true;
    }    
    
  
/**************************************************************************
* create a JSP file name
* //func getFile [private]
*
* //used  EvalBodyTag [internal]
**************************************************************************/    
    private String getFile() {
      return getUniqueId() + ".jsp";
    }
    
/**************************************************************************
* create a unique identifier
* //func getUniqueId [private]
*
* //used  EvalBodyTag [internal]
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
* get the server directory where the actual JSP resides
* //func  getDir [private]
*
* //used  EvalBodyTag [internal]
**************************************************************************/    
    private String getDir () {
        HttpServletRequest httpRequest = (HttpServletRequest) pageContext.getRequest();
        String path = httpRequest.getServletPath();
        String srvDirName = pageContext.getServletContext().getRealPath(path);
        return getDirectory(srvDirName);  
    }
    
  
/**************************************************************************
* get the directory of the current context. Ex. valid strings used are:
* /a/b/c and a:\a\b\c. The directory parts are returned without a trailing
* slash.
* //func  getDirectory [private]
* //parm  sDir  The target path
*
* //used  EvalBodyTag [internal]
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

      if (sDir.endsWith("/") || sDir.endsWith("\\")) {
           sDir = sDir.substring(0, sDir.length() - 1);
      }

      return sDir;
 }
}
