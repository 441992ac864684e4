/*
 * Declares what each supported game supplies: its name, the existCharm, existCharmG and
 * existFukugo flags, CSV loading, charm CSV reading into item lists, an armor display colour, and
 * its config and my-set file names.
 */
package dorraria.csv;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import dorraria.PSItem;

public interface GameResource
{
    public String nameOfGame();
    
    public boolean existCharm();
    
    public boolean existCharmG();
    
    public boolean existFukugo();
    
    public void readCSV() throws IOException;
    
    public List<PSItem> readCharmCSV(String filename) throws IOException;
    
    public Color getArmorColor(PSItem armor);
    
    public String getConfigFile();
    
    public String getMysetFile();
}
