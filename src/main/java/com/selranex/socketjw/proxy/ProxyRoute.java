package com.selranex.socketjw.proxy;

/**
 * One proxy hop: strings hold host, user and password, and numbers[0] holds the port.
 */
public final class ProxyRoute
{
    
    public String[] strings;
    public int[] numbers;
  
    public ProxyRoute(String[] destStrings, int[] destNumbers)
    {
        strings = destStrings;
        numbers = destNumbers;
    }
    
}
