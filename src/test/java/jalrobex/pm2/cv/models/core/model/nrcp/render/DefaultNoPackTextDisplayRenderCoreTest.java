/*
 * Renders the pinata sample through DefaultNoPackTextDisplayRenderCore and checks the payload's
 * three piece lists against each other. With the baseline profile, the packet pieces, full-pose
 * pieces and rendered pieces must agree index by index on bone, transform and display settings.
 * Next, softLegs writes a copy of the sample with softly shaded legs. On that copy, the downOnly
 * profile must emit fewer packet pieces than the baseline, while its lists stay the same length.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultNoPackTextDisplayRenderCoreTest {

    /**
     * A fresh directory for each test, given to TestServer and used by softLegs for soft.bbmodel.
     */
    @TempDir
    Path dir;

    @Test
    void packetPiecesLineUpWithFullPosePiecesAndDownOnlyRendersFewer() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            ModelBlueprint bp = ModelAPI.getBlueprint("pinata");
            Location anchor = new Location(ts.world, 0.5, 65, 0.5);
            NoPackTextDisplayRenderCore core = new DefaultNoPackTextDisplayRenderCore();
            NoPackRenderResult.Payload baseline = core.render(
                    NoPackRenderRequest.of(bp, anchor, NoPackRenderProfile.packetTdBaseline(5, 1))).getPayload();

            List<PacketTextDisplayPiece> pieces = baseline.getPieces();
            List<PacketTextDisplayAnimator.Piece> fullPose = baseline.getFullPosePieces();
            List<TextDisplayRenderPiece> rendered = baseline.getRenderedPieces().pieces();
            assertFalse(pieces.isEmpty());
            // Both sizes are compared as one list, so a failure shows the two counts together.
            assertEquals(List.of(pieces.size(), pieces.size()), List.of(fullPose.size(), rendered.size()));
            // The baseline's geometry source name ends in HYBRID.
            assertTrue(baseline.getRenderedPieces().geometrySource().endsWith("/HYBRID"));
            // Index i must name the same piece in all three lists; the seven display settings are
            // compared as one list, so a mismatch prints them side by side.
            for (int i = 0; i < pieces.size(); i++) {
                TextDisplayRenderPiece source = rendered.get(i);
                assertEquals(source.boneName(), fullPose.get(i).boneName());
                assertEquals(source.paperTransform(), fullPose.get(i).baseTransform());
                assertEquals(source.paperTransform(), pieces.get(i).transform());
                assertEquals(List.of(source.text(), source.backgroundColor(), source.textOpacity(), source.lineWidth(),
                                source.viewRange(), source.interpolationDuration(), source.interpolationDelay()),
                        List.of(pieces.get(i).text(), pieces.get(i).backgroundColor(), pieces.get(i).textOpacity(),
                                pieces.get(i).lineWidth(), pieces.get(i).viewRange(),
                                pieces.get(i).interpolationDuration(), pieces.get(i).interpolationDelay()));
            }

            // The sample's faces are flat or sharply banded, where downOnly finds nothing cheaper. With
            // the legs' texture shaded in soft bands, their down faces fit one base colour.
            ModelBlueprint soft = softLegs(bp);
            // The baseline is counted again on the softened copy, so both counts in the comparison
            // below come from the same texture.
            int baselinePieces = core.render(NoPackRenderRequest.of(soft, anchor,
                    NoPackRenderProfile.packetTdBaseline(5, 1))).getPayload().getPieces().size();
            NoPackRenderResult.Payload downOnly = core.render(
                    NoPackRenderRequest.of(soft, anchor, NoPackRenderProfile.sparseVisualDownOnly(5, 1))).getPayload();
            // A positive selectedFaces shows that downOnly chose at least one face for its cheaper
            // form.
            assertTrue(downOnly.getRenderedPieces().sparseVisualReport().selectedFaces() > 0);
            assertTrue(downOnly.getPieces().size() < baselinePieces, downOnly.getPieces().size() + " vs " + baselinePieces);
            // Even with fewer pieces, each packet piece keeps one full-pose partner.
            assertEquals(downOnly.getPieces().size(), downOnly.getFullPosePieces().size());
        }
    }

    /** The sample with the legs' texture area (uv 0,16..16,32) in four grey bands 30 apart. */
    private ModelBlueprint softLegs(ModelBlueprint sample) throws Exception {
        // The model file is JSON; the first texture's source is a data URI whose base64 payload
        // follows the first comma.
        JsonObject json = JsonParser.parseString(Files.readString(sample.getFile().toPath())).getAsJsonObject();
        JsonObject texture = json.getAsJsonArray("textures").get(0).getAsJsonObject();
        String source = texture.get("source").getAsString();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(source.substring(source.indexOf(',') + 1))));
        // With integer division, rows 16-19 get grey 90, rows 20-23 get 120, rows 24-27 get 150
        // and rows 28-31 get 180, across columns 0 to 15, each opaque with equal red, green and
        // blue. setRGB throws if the image is smaller than 16 by 32.
        for (int y = 16; y < 32; y++) {
            int grey = 90 + 30 * ((y - 16) / 4);
            for (int x = 0; x < 16; x++) image.setRGB(x, y, 0xFF000000 | grey << 16 | grey << 8 | grey);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The edited image replaces the source inside json, and the whole model is written to dir
        // and loaded from there, leaving the sample's own file unchanged.
        texture.addProperty("source", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        Path file = dir.resolve("soft.bbmodel");
        Files.writeString(file, json.toString());
        return ModelBlueprint.load(file.toFile());
    }
}
