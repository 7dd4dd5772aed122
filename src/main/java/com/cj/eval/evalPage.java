package com.cj.eval;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

// Remember to edit the TLD file for any changes here

public class evalPage extends TagSupport {
    private String id = null;          // the id tag
    private String src = null;         // the file name to include
    private boolean cond = true;       // if false, the tag is ignored.

/**************************************************************************
* set the condition for the tag. The tag will execute only if the cond
* parameter is true.
* //func  setCond [public]
* //parm  cond A boolean variable
* //used  evalPage [internal]
**************************************************************************/
    public void setCond(boolean cond) {
        this.cond = cond;
    }
/**************************************************************************
* get the condition for the tag. The tag will execute only if the cond
* parameter is true.
* //func  getCond [public]
*
* //used  evalPage [internal]
**************************************************************************/
    public boolean getCond () {
        return cond;
    }

/**************************************************************************
* set the id (variable name) for the tag. The id value should be a string.
* if the id value is null, the results of the JSP tag will be printed
* in the output stream.
* //func setId [public]
* //parm  id  A variable name
* //used  evalPage [internal]
**************************************************************************/
    public void setId(String id) {
        this.id = id;
    }
/**************************************************************************
* get the id (variable name) for the tag.
* //func getId [public]
*
* //used  evalPage [internal]
**************************************************************************/
    public String getId() {
        return id;
    }
/**************************************************************************
* set the tag value.
* //func  setSrc [public]
* //parm  pageName The page name to evaluate
* //used  evalPage [internal]
**************************************************************************/
    public void setSrc(String pageName) {
        this.src = pageName;
    }
/**************************************************************************
* get the page name to be used by the tag.
* //func getSrc [public]
*
* //used  evalPage [internal]
**************************************************************************/
    public String getSrc() {
        return src;
    }

/**************************************************************************
* write the output of the jsp tag
* //func doEndTag [public]
*
* //used  evalPage [internal]
**************************************************************************/
    public int doEndTag() throws JspException {

      if (!cond) {
        dropData();
        return EVAL_PAGE;
      }
      
      String sBody  = null;
      
      // now save the current output stream

        BodyContent captureOut = pageContext.pushBody();

        // include everything. The contents are saved in sBody
      
        try {
          pageContext.include(src);
        }
        catch (Exception e) {
          pageContext.popBody();
          throw new JspException("evalPage: could not include file " + src);
        }

        
        sBody = captureOut.getString();

        // restore the saved output stream
        pageContext.popBody();

        if (id != null) {
          pageContext.setAttribute(id, sBody, PageContext.PAGE_SCOPE);
        }
        else {
          try {
              pageContext.getOut().write(sBody);
          }
          catch (Exception e) {
            throw new JspException("evalPage: could not write data");
          }
        }       
          
      
        dropData();
        return EVAL_PAGE;
    }
/**************************************************************************
* Reset the data to the defaults
* //func release [public]
*
* //used  evalPage [internal]
**************************************************************************/
    public void release () {
        dropData();
    }

/**************************************************************************
* Reset the data to the defaults
* //func dropData [private]
*
* //used  evalPage [internal]
**************************************************************************/
    private void dropData () {
        id = null;
        src = null;
        cond = true;
    }
}
