/*
 * Turns a .bbmodel file into a named blueprint by parsing it with BlockbenchModel and taking the
 * name from the file name.
 */
package jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint;

import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;

import java.io.File;
import java.io.IOException;

/**
 * A loaded model asset: its name, which is the file name without .bbmodel, and the parsed file.
 */
public final class ModelBlueprint {

    private final String name;
    private final BlockbenchModel blockbenchModel;
    private final File file;

    public ModelBlueprint(String name, BlockbenchModel blockbenchModel, File file) {
        this.name = name;
        this.blockbenchModel = blockbenchModel;
        this.file = file;
    }

    public static ModelBlueprint load(File file) throws IOException {
        String fileName = file.getName();
        // pinata.bbmodel gives pinata; a name without that ending is used whole.
        String name = fileName.endsWith(".bbmodel") ? fileName.substring(0, fileName.length() - ".bbmodel".length()) : fileName;
        // Read and parse errors propagate, so a bad file yields no blueprint; ModelAPI logs and
        // skips it.
        return new ModelBlueprint(name, BlockbenchModel.load(file.toPath()), file);
    }

    public String getName() {
        return name;
    }

    public BlockbenchModel getBlockbenchModel() {
        return blockbenchModel;
    }

    /** The source file, or null for a blueprint not read from disk. */
    public File getFile() {
        return file;
    }
}
