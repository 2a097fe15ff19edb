/*
 * Callback type whose single method receives one String argument.
 */
package com.mirazo.Common;

public interface IStringCallBack
{
  void invoke(String argument);
}
