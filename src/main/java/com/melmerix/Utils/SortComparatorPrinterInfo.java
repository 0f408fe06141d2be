package com.melmerix.Utils;

import com.melmerix.bean.PrinterBean;

import java.util.Comparator;

public class SortComparatorPrinterInfo implements Comparator 
{
    /**
     * Local printers sort before non-local ones. Between two local printers, one with status 200
     * comes first. Printers of the same rank compare as 0.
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
        		flag = (user1.getStatus()==200 ? 1 : 0) - (user0.getStatus()==200 ? 1 : 0); 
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
        		flag = 0; 
        	}
        }
        
        return flag; 
        
    }
}
