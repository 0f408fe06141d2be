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
        PrinterBean printer0=(PrinterBean)lhs; 
        PrinterBean printer1=(PrinterBean)rhs; 
        
        int flag=1; 
        if(printer0.isbIsLocal())
        {
        	if(printer1.isbIsLocal())
        	{
        		flag = (printer1.getStatus()==200 ? 1 : 0) - (printer0.getStatus()==200 ? 1 : 0); 
        	}
        	else
        	{
        		flag = -flag; 
        	}
        }
        else
        {
        	if(!printer1.isbIsLocal())
        	{
        		flag = 0; 
        	}
        }
        
        return flag; 
        
    }
}
