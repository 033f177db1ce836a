/*
 * Mutable email settings made of recipient, cc and bcc string arrays plus a subject and a body,
 * filled through setters and summarised by toString. validate accepts any state, so nothing checks
 * the stored values.
 */
package com.velledex.common.config;

public class ActivationEmailConfig implements MoboConfigBase
{
  /**
   * The three arrays start empty rather than null, so an instance whose setters were never called
   * reports a length of 0 for each.
   */
  private String[] recipients = new String[0];
  private String[] ccs = new String[0];
  private String[] bccs = new String[0];
  private String subject;
  
  private String body;
  
  
  public String[] getBccs()
  {
    return bccs;
  }

  public String getBody()
  {
    return body;
  }

  public String[] getCcs()
  {
    return ccs;
  }

  public String[] getRecipients()
  {
    return recipients;
  }

  public String getSubject()
  {
    return subject;
  }

  /**
   * Setters store the caller's array reference itself, so later changes to that array show through
   * the getters.
   */
  public void setBccs(String[] bccs)
  {
    this.bccs = bccs;
  }


  public void setBody(String body)
  {
    this.body = body;
  }

  public void setCcs(String[] ccs)
  {
    this.ccs = ccs;
  }

  public void setRecipients(String[] recipients)
  {
    this.recipients = recipients;
  }


  public void setSubject(String subject)
  {
    this.subject = subject;
  }


  @Override
  public void validate() throws IllegalArgumentException
  {
    // Nothing to validate.
  }
  
  @Override
  public String toString()
  {
    // Reads recipients[0] only when present; the setters accept empty and null arrays.
    return "ActivationEmail: recipient: " +
      (recipients == null || recipients.length == 0 ? null : recipients[0]) + " Subject: " +
      getSubject() + " Body: " + getBody() +
      " ccs length: " + getCcs().length +
      " bcc length: " + bccs.length;
  }

}
