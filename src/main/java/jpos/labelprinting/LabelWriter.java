package jpos.labelprinting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;

public class LabelWriter
{
    /**
     * One token replacement. The name is looked up in the template, and the value may be null.
     */
    private class NameValuePair
    {
        private String name;
        private String value;
        
        /**
         * Constructor
         * 
         * @param name the name of the value to be inserted
         * @param value the string which is to be inserted into the template
         */
        public NameValuePair(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        /**
         * Gets the current name value
         * @return the current name value
         */
        public String getName()
        {
            return name;
        }

        /**
         * Gets the current string value of the data which is to be included in the label
         * @return the current string value of the data which is to be included in the label
         */
        public String getValue()
        {
            return value;
        }    
    }
    
    private Vector<NameValuePair> values = new Vector<NameValuePair>();
    private Boolean escapeStrings = false;
    private String labelTemplate;

    /**
     * Constructor
     * 
     * @param labelTemplate the template string for the label
     */
    public LabelWriter(String labelTemplate)
    {
        // A null template becomes an empty one.
        this.labelTemplate = StringUtils.nullToEmpty(labelTemplate);
    }

    /**
     * Whether to escape strings
     * @return true to escape strings; otherwise false
     */
    public Boolean getEscapeStrings()
    {
        return escapeStrings;
    }

    /**
     * Sets the value for whether to escape strings
     * @param escapeStrings true to escape strings; otherwise false
     */
    public void setEscapeStrings(Boolean escapeStrings)
    {
        this.escapeStrings = escapeStrings;
    }

    /**
     * Adds a name/value pair which is used for string replacement once the string is constructed with calls to toString().
     * The name is used to find a match in the template string and the associated value is inserted into the string where the name
     * is found.
     * 
     * @param key the name of the value to be inserted
     * @param value the string which is to be inserted into the template
     */
    public void addValue(String key, String value)
    {
        // Pairs with a null key are dropped. Pairs are kept in insertion order and duplicates are
        // not merged.
        if (key == null)
        {
            return;
        }
        
        values.add(new NameValuePair(key, value));
    }
    
    /**
     * Gets a constructed string with all of the name/value pairs replaced by their new values
     * 
     * @return the constructed string
     */
    @Override
    public String toString()
    {
        String result = "";
        try
        {
            // The template is parsed fresh on every call, so values added later appear in the next
            // result.
            TemplateParser parser = new TemplateParser(labelTemplate);       

            for (NameValuePair value:values)
            {
                // With escaping on, each double quote is doubled, e.g. a"b becomes a""b, and a
                // null value becomes empty.
                parser.replaceToken(value.getName(), escapeStrings ? escapeDoubleQuotes(value.getValue()) : value.getValue());
            }

            parser.processConditions();
            result = parser.toString();
        }

        catch (Exception e)
        {
            // On any failure the error is logged and an empty string is returned.
            PosUtils.logError(e);
        }

        return result;
    }
    
    /**
     * Clears all of the current name/value pairs
     */
    public void clearList()
    {
        values.clear();
    }
    
    private String escapeDoubleQuotes(String value)
    {
        return value != null && value != "" ? value.replace("\"", "\"\"") : "";
    }
    
    /**
     * Writes the label to a file in the configured label printing directory and with a file name that starts with "label_" and is
     * followed by the current time in milliseconds. The file has a .txt extension.
     * <p>
     * The method also supports network paths starting with \\ or //.
     * 
     * @param quantity the number of times the label should be printed
     * @return true if the label was printed successfully; otherwise false
     */
    public boolean sendLabelToDestination(int quantity)
    {
        try
        {
            // get the printing path to print the label to
            String directoryName = SP.sParams.getLabelPrintingPath();
            String destinationFileName = "";

            // For paths starting with \\ or //, the configured path itself is the file that gets
            // written. No folder check is done and no name is generated.
            if (!directoryName.startsWith("\\\\") && !directoryName.startsWith("//"))
            {
                boolean folderExists = true;
                File printDirectory = new File(directoryName);
                if (!printDirectory.exists())
                {
                    folderExists = printDirectory.mkdirs();
                } 
    
                if (!folderExists)
                {
                    return false;
                }
                
                // If a file with this millisecond already exists, the name is rebuilt until the
                // clock moves on.
                destinationFileName = "label_" + String.valueOf(new Date().getTime()) + ".txt";
                
                while (new File(directoryName + destinationFileName).exists())
                {
                    destinationFileName = "label_" + String.valueOf(new Date().getTime()) + ".txt";
                }
            }

            try(OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(directoryName + destinationFileName)))
            {
                // The label is rebuilt and written once per copy, with each copy ended by CRLF. A
                // quantity of zero or less writes an empty file and still returns true.
                for (int i = 0; i < quantity; i++)
                {
                    outStream.write(toString());
                    outStream.write("\r\n");
                }
            }
            return true;
        }

        catch (Exception e)
        {
            // Any failure, including the folder creation or the write, returns false without
            // logging.
            return false;
        }
    }
    
    /**
     * Writes the label to a file in the configured label printing directory and with a file name that starts with "label_" and is
     * followed by the line number and the current time in milliseconds. The file has a .txt extension.
     * <p>
     * The method also supports network paths starting with \\ or //.
     * 
     * @param quantity the number of times the label should be printed
     * @param line_no the line number included in the file name
     * @return true if the label was printed successfully; otherwise false
     */
    public boolean sendLabelToDestination(int quantity, int line_no)
    {
        try
        {
            // get the printing path to print the label to
            String directoryName = SP.sParams.getLabelPrintingPath();
            String destinationFileName = "";

            if (!directoryName.startsWith("\\\\") && !directoryName.startsWith("//"))
            {
                boolean folderExists = true;
                File printDirectory = new File(directoryName);
                if (!printDirectory.exists())
                {
                    folderExists = printDirectory.mkdirs();
                } 
    
                if (!folderExists)
                {
                    return false;
                }
                
                // The line number is put directly before the milliseconds, e.g. line 2 at
                // 1700000000000 gives label_21700000000000.txt.
                destinationFileName = "label_" + String.valueOf(line_no) + String.valueOf(new Date().getTime()) + ".txt";
                
                while (new File(directoryName + destinationFileName).exists())
                {
                    destinationFileName = "label_" + String.valueOf(line_no) + String.valueOf(new Date().getTime()) + ".txt";
                }
            }

            try(OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(directoryName + destinationFileName)))
            {
                for (int i = 0; i < quantity; i++)
                {
                    outStream.write(toString());
                    outStream.write("\r\n");
                }
            }
            return true;
        }

        catch (Exception e)
        {
            return false;
        }
    }
}
