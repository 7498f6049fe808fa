/*
 * Declares an empty public class with no fields or methods.
 */
package com.syrevan.Academia20.hms;

public class HMSMessageService 
{
}
