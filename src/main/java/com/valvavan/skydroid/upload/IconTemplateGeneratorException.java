/*
 * An UpException subclass with only a no-argument constructor and a message constructor; it adds
 * no fields or behaviour.
 */
package com.valvavan.skydroid.upload;

import valvavan.core.UpException;

public class IconTemplateGeneratorException extends UpException
{
   public IconTemplateGeneratorException()
   {
      super();
   }

   public IconTemplateGeneratorException(String msg)
   {
      super(msg);
   }
}
