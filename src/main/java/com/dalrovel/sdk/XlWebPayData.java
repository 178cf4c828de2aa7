package com.dalrovel.sdk;

/**
 * The payment in progress: XlAgeView sets the product and payment before asking the server to
 * prepare it, and the order key from the server's answer.
 */
public class XlWebPayData
{
  static XlWebPayData m_Inst = null;
  public String m_xlProductId = "";
  public String m_xlPayment = "";
  public String m_xlOrderKey = "";

  public static XlWebPayData getInst()
  {
    if (m_Inst == null)
      m_Inst = new XlWebPayData();
    return m_Inst;
  }
}
