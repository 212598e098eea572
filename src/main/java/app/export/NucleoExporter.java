/*
 * Builds particles from a sequence, structure and PDB path through a LoopBuilder, attaches
 * parameters to them, writes them to GARN.csv, and then writes the builder's text output to a
 * per-base CSV file. All of this runs in the constructor, and the fields only keep its inputs and
 * results.
 */
package app.export;

import app.bandit.CsvWriter;
import app.bandit.Particle;
import app.bandit.LoopBuilder;

import unnamed.GarnPipeline;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class NucleoExporter
{
    private Particle[] atoms;
    private String baseName;
    private LoopBuilder loader;
    private String sequence;
    private String structure;
    private String pdbPath;
    private GarnPipeline options;
    
	/**
	 * Does all the work on construction: builds the particles, attaches parameters, writes
	 * GARN.csv, then writes the loader's text output.
	 */
	public NucleoExporter(String base,String sequence,String structure,String pdbPath,String mode)
	{
        this.baseName  = base;
        this.sequence = sequence;
        this.structure = structure;
        this.pdbPath = pdbPath;
        
        this.options = new GarnPipeline();
		loader = new LoopBuilder(this.baseName, this.sequence, this.structure, options);
        
        atoms = loader.buildLoops(this.pdbPath, true);
		// The array returned here replaces the one from buildLoops, so only it reaches GARN.csv.
		atoms = loader.attachParams(options);
		
		CsvWriter writer = new CsvWriter();
		writer.writeResultFile("GARN.csv","-1",
                               atoms,
                               this.pdbPath);
		
		// A relative path, so the file lands in the working directory; base "x" gives
		// "./x_listNucleo.csv".
		String filename = "./"+this.baseName+"_listNucleo.csv";
		
		try
		{		
			PrintWriter pw = new PrintWriter(new FileWriter(filename));
			pw.print(loader.output);
			pw.flush();
			pw.close();

		}
		catch(NullPointerException npe)
		{
			System.out.println("Null pointer exception");
		}
		catch(IOException ioe)
		{
			// Opening the file is what throws IOException; it is printed, and construction still
			// completes.
			System.out.println("IO Error on : "+filename);
		}
	}
}
