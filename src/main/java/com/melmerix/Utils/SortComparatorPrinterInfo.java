package com.melmerix.Utils;

import com.melmerix.bean.PrinterBean;

import java.util.Comparator;

public class SortComparatorPrinterInfo implements Comparator 
{
    /**
     * Local printers sort before non-local ones. Between two local printers, the left one comes
     * first only when its status is 200. The result is never 0.
     */
    public int compare(Object lhs, Object rhs)  
    {
        PrinterBean user0=(PrinterBean)lhs; 
        PrinterBean user1=(PrinterBean)rhs; 
        
        int flag=1; 
        if(user0.isbIsLocal())
        {
        	if(user1.isbIsLocal())
        	{
        		if(user0.getStatus()==200)
        		{
        			flag = -flag; 
        		}
        	}
        	else
        	{
        		flag = -flag; 
        	}
        }
        else
        {
        	if(!user1.isbIsLocal())
        	{
        		flag = -flag; 
        	}
        }
        
        return flag; 
        
    }
}
