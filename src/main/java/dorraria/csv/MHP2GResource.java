/*
 * Supplies the MHP2G game's resources: no charms, existFukugo true, CSV data loaded through an
 * MHP2GDataIO reader, config and my-set files with the 2G suffix, and white for every armor
 * colour.
 */
package dorraria.csv;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorraria.PSItem;

class MHP2GResource implements GameResource
{
    private MHP2GDataIO reader = new MHP2GDataIO();
    
    public String nameOfGame()
    {
        return "MHP2G";
    }
    
    public boolean existCharm()
    {
        return false;
    }
    
    public boolean existCharmG()
    {
        return false;
    }
    
    public void readCSV() throws IOException
    {
        reader.readAll();
    }
    
    public Color getArmorColor(PSItem item)
    {
        return Color.white;
    }

    public String getConfigFile()
    {
        return "PSConfig2G.ini";
    }
    public String getMysetFile()
    {
        return "PSMySet2G.ini";
    }
    /**
     * Returns a new empty list without opening filename, in line with existCharm returning false.
     */
    public List<PSItem> readCharmCSV(String filename) throws IOException
    {
        return new ArrayList<PSItem>();
    }

    public boolean existFukugo()
    {
        return true;
    }
}
