/*
 * Turns an rscript source into a numbered STOS Basic listing and writes it to a file. main calls
 * parse, which reads key=value arguments and loads the source into the shared listing. It then
 * chains _getIncludes, _loadInclude, _getLabels and _replaceLabelLinks, each of which swaps in a
 * rewritten copy of listing. Include lines are spliced in first, then each kept line is numbered
 * and label names are recorded, and finally @name references become those numbers.
 */
package com.norreza.rscript.stos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CodeParser {
	public static String TITLE   = "RScript for STOS The Creator";
	public static String NAME    = "STOS Parser";
	public static String VERSION = "1.0.0";
	public static String AUTHOR  = "Sam Writer";
	public static String CONTACT = "sam.writer@mail.example";
	public static String URL     = "http://www.writer-site.example/";
	public static String LICENCE = "GNU General Public License v3.0";
	
	/**
	 * Created lazily by getInstance. main calls getInstance several times and relies on getting
	 * this same object, with its parsed state, back each time.
	 */
	private static CodeParser _instance = null;
	
	private String sourcePath = null;
	private String source     = null;
	private String outputPath = null;
	private String output     = null;
	
	/**
	 * Holds the working program text, and each stage builds a new list and swaps it in.
	 */
	private ArrayList<String> listing    = null;
	/**
	 * Runs parallel to labelName: entry i holds, as text, the line number of the label at entry i
	 * there.
	 */
	private ArrayList<String> labelIndex = null;
	private ArrayList<String> labelName  = null;
	
	public static void main(String[] args) {		
		try {
			getInstance().parse(args);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < getInstance().listing.size(); i++) {
			String line = getInstance().listing.get(i);
			// Each line, the last included, is followed by the platform line separator.
			code.append(line + System.lineSeparator());
		}
		try {
			// Create file 
			FileWriter fstream = new FileWriter(getInstance().outputPath + "/" + getInstance().output);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(code.toString());
			//Close the output stream
			out.close();
		} catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
		
		System.out.println("Finish. STOS source generated at " + getInstance().outputPath + "/" + getInstance().output);
		System.exit(0);
	}
	
	/**
	 * The constructor is private so the only instance comes from getInstance, which means the
	 * banner prints once, on the first call.
	 */
	private CodeParser() {
		System.out.println(TITLE + " v" + VERSION);
		System.out.println("Link: " + URL);
		System.out.println("Coded by " + AUTHOR + " (" + CONTACT + ")");
		System.out.println(" ");
		System.out.println("This is under licence " + LICENCE);
		System.out.println("-----------------------------------------------------------------");
		System.out.println(" ");
	}
	
	public static CodeParser getInstance() {
		if (CodeParser._instance == null) {
			CodeParser._instance = new CodeParser();
		}
		return CodeParser._instance;
	}
	
	public void parse(String[] args) throws Exception {
		if (args == null || args.length == 0) {
			throw new Exception(NAME + " error: Arguments missing.");
		}
		
		// Unrecognised keys are skipped silently. The source existence check joins whatever
		// sourcePath holds at that moment, so source-path must come before source.
		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			String[] parts = args[argIndex].split("=");
			if (parts.equals(null) || parts.length == 0) {
				throw new Exception(NAME + " error: Argument error.");
			}
			
			switch (parts[0]) {
				
				case "source-path"	: {
					this.sourcePath = parts[1];
					File test = new File(this.sourcePath);
					if (!test.exists() || !test.isDirectory()) {
						throw new Exception(NAME + " error: Path " + this.sourcePath + " not found.");
					}				
					break;
				}
				
				case "source"		: {
					this.source = parts[1];
					File test = new File(this.sourcePath + "/" + this.source);
					if (!test.exists() || !test.isFile()) {
						throw new Exception(NAME + " error: File " + test.getAbsoluteFile() + " not found.");
					}
					break;
				}
				
				case "output-path"	: {
					this.outputPath = parts[1];
					break;
				}
				
				case "output"		: {
					this.output = parts[1];
					break;
				} 
				
			}
			
		}
		
		// The source defaults to main.rscript, the output to build.asc, and the output path to the
		// source path.
		if (this.source == null || this.source.isEmpty()) {
			this.source = "main.rscript";
		}
		if (this.outputPath == null || this.outputPath.isEmpty()) {
			this.outputPath = this.sourcePath;
		}
		if (this.output == null || this.output.isEmpty()) {
			this.output = "build.asc";
		}
		
		
		// After the defaults above, this can only fail when source-path was never given.
		if (this.sourcePath == null || this.source == null) {
			throw new Exception(NAME + " error: Path or Source missing.");
		}
		
		this.listing = new ArrayList<String>();
		File test = new File(this.sourcePath + "/" + this.source);
		BufferedReader br = new BufferedReader(new FileReader(test));
		String line = null;
		while ((line = br.readLine()) != null) {
			line = line.replace("\r\n", "");
			line = line.replace("\n", "");
			line = line.replace("\r", "");
			// Lines are trimmed so that #INCLUDE and #LABEL match with startsWith even when
			// indented.
			line = line.trim();
			this.listing.add(line);
		}
		br.close();
		
		System.out.println("Parse sources for STOS Basic...");
		this._getIncludes();		
	}
	
	/**
	 * Scanning stops at the first #INCLUDE and passes it to _loadInclude, which splices the file
	 * in and calls back here. Each call restarts from the top, so includes inside spliced text are
	 * expanded too, and labels run only once no #INCLUDE remains.
	 */
	private void _getIncludes() throws Exception {		
		for (int i = 0; i < this.listing.size(); i++) {
			String line = this.listing.get(i);
			if (line.startsWith("#INCLUDE")) {
				this._loadInclude(i);
				return;
			}
		}
		this._getLabels();
	}
	
	private void _loadInclude(int index) throws Exception {		
		ArrayList<String> newListing = new ArrayList<String>();
		for (int i = 0; i < index; i++) {
			newListing.add(this.listing.get(i));
		}
		String line = this.listing.get(index);
		// An include directive must be exactly two space-separated words, and dots in the name map
		// to folders. For example, "#INCLUDE lib.sound" loads sourcePath/lib/sound.rscript.
		String[] parts = line.split(" ");
		if (parts != null && parts.length == 2) {
			File file = new File(this.sourcePath + "/" + parts[1].replace(".", "/") + ".rscript");
			if (file.exists() && file.isFile()) {
				
				BufferedReader br = new BufferedReader(new FileReader(file));
				String fileLine = null;
				while ((fileLine = br.readLine()) != null) {
					fileLine = fileLine.replace("\r\n", "");
					fileLine = fileLine.replace("\n", "");
					fileLine = fileLine.replace("\r", "");
					// Trimmed as the main file's lines are, so an indented #INCLUDE is found too.
					fileLine = fileLine.trim();
					newListing.add(fileLine);
				}
				br.close();
				
				// The #INCLUDE line itself is left out, giving the lines before index, then the
				// file's lines, then the lines after index.
				for (int i = index + 1; i < this.listing.size(); i++) {
					newListing.add(this.listing.get(i));
				}
				
				this.listing = new ArrayList<String>();
				for (int i = 0; i < newListing.size(); i++) {
					this.listing.add(newListing.get(i));
				}
				
				this._getIncludes();
				
			} else {
				throw new Exception(NAME + " error: File " + file.getAbsolutePath() + " not found in " + line + ".");
			}
			
		} else {
			throw new Exception(NAME + " error: File name missing in " + line + ".");
		}
	}
	
	private void _getLabels() throws Exception {
		// Numbering starts at 10 and steps by 10 for each kept line. For example, "#LABEL start",
		// a blank line and then "Print 1" become "10 Rem #LABEL start" and "20 Print 1", with
		// start mapped to 10.
		int lineNumber = 10;
		this.labelIndex = new ArrayList<String>();
		this.labelName = new ArrayList<String>();
		ArrayList<String> newListing = new ArrayList<String>();
		
		for (int i = 0; i < this.listing.size(); i++) {
			String line = this.listing.get(i);
			line = line.trim();
			if (line.startsWith("#LABEL")) {
				String[] parts = line.split(" ");
				if (parts != null && parts.length == 2) {
					if (this.labelName.contains(parts[1])) {
						throw new Exception(NAME + " error: Label name already exists in " + line);
					}
					this.labelName.add(parts[1]);
					this.labelIndex.add("" + lineNumber);
					// The label line becomes a Rem, so it is never dropped and the recorded number
					// points at a real line.
					line = "Rem " + line;
				} else {
					throw new Exception(NAME + " error: Label name missing in " + line);
				}
			}
			// Blank lines and lines starting with ";" are dropped and get no number.
			if (!line.isEmpty() && !line.startsWith(";")) {				
				// These remove the spaces around ":" and after ",", but not in quoted text: the
				// lookahead asks for an even number of quotes after the match.
				String outsideQuotes = "(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
				line = line.replaceAll(" : " + outsideQuotes, ":");
				line = line.replaceAll(", " + outsideQuotes, ",");
				newListing.add(lineNumber + " " + line);
				lineNumber += 10;
			}
		}
		
		this.listing = new ArrayList<String>();
		for (int i = 0; i < newListing.size(); i++) {
			this.listing.add(newListing.get(i));
		}
		
		this._replaceLabelLinks();
	}
	
	private void _replaceLabelLinks() throws Exception {
		// Each label makes one pass over the whole listing. The lookahead stops partial matches:
		// with loop at 10 and loopend at 50, "@loopend" is not turned into "10end".
		for (int i = 0; i < this.labelName.size(); i++) {
			String label = this.labelName.get(i);
			String lineNumber = this.labelIndex.get(i);
			
			ArrayList<String> newListing = new ArrayList<String>();
			for (int listIndex = 0; listIndex < this.listing.size(); listIndex++) {
				String line = this.listing.get(listIndex);				
				line = line.replaceAll("@"+label+"(?!\\w)", lineNumber);				
				newListing.add(line);
			}
			
			this.listing = new ArrayList<String>();
			for (int newIndex = 0; newIndex < newListing.size(); newIndex++) {
				this.listing.add(newListing.get(newIndex));
			}
		}
	}
	
}
