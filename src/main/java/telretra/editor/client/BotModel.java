package telretra.editor.client;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

import telretra.common.automaton.MinerEntity;

/**
 * The bot as a model: body, head with antenna, helmet and one plane per face, tool-carrying arms, hopper, seed bag and legs.
 * <p>
 * Every part is registered by name so {@link BotPose} can pose it from the bot's presentation state.
 */
public final class BotModel extends EntityModel<MinerEntity> {
    public static final ResourceLocation LAYER = new ResourceLocation("telretra", "bot");

    private static final int TEXTURE = 64;

    private final ModelRenderer root;
    private final BotPose bot;

    public BotModel () {
        super(RenderType::func_228640_c_);
        // Must match the 64x64 sheet the Face cells are laid out on.
        field_78090_t = TEXTURE;
        field_78089_u = TEXTURE;
        Map<String, ModelRenderer> named = new HashMap<>();
        this.root = createLayer(named);
        this.bot = new BotPose(named);}

    /**
     * Builds a separate tree; its parts are named only in a discarded map.
     */
    public static ModelRenderer createLayer () {
        return createLayer(new HashMap<>());
    }

    private static ModelRenderer part (Map<String, ModelRenderer> named, String id, @Nullable ModelRenderer parent, float x, float y, float z, float pitch, float roll) {
        ModelRenderer renderer = new ModelRenderer(TEXTURE, TEXTURE, 0, 0);
        renderer.func_78793_a(x, y, z);
        renderer.field_78795_f = pitch;
        renderer.field_78808_h = roll;
        if (parent != null) parent.func_78792_a(renderer);
        // A repeated id replaces the earlier entry, leaving that part drawn but unreachable by
        // name, so every id must be unique.
        named.put(id, renderer);
        return renderer;}

    private static void box (ModelRenderer renderer, int u, int v, float x, float y, float z, float sx, float sy, float sz) {
        renderer.func_78784_a(u, v).func_228300_a_(x, y, z, sx, sy, sz);
    }
    private static ModelRenderer createLayer (Map<String, ModelRenderer> named) {
        ModelRenderer root = part(named, "root", null, 0f, 0f, 0f, 0f, 0f);

        ModelRenderer body = part(named, "body", root, 0f, 21f, 0f, 0f, 0f);
        box(body, 0, 0, -4f, -5f, -3f, 8f, 5f, 6f);

        // head - a small nub on each side, the second one mirrored
        ModelRenderer head = part(named, "head", body, 0f, -5f, 0f, 0f, 0f);
        box(head, 28, 0, -5f, -7f, -4f, 10f, 7f, 8f);
        box(head, 22, 17, -6f, -5f, -1f, 1f, 2f, 2f);
        // The mirror flag is read as each box is added, so setting it between the two nubs mirrors
        // only the second. It stays set, so any later head box would be mirrored too.
        head.field_78809_i = true;
        box(head, 22, 17, 5f, -5f, -1f, 1f, 2f, 2f);

        // antenna - a shaft with a ball on top
        ModelRenderer antenna = part(named, "antenna", head, 0f, -7f, 0f, 0f, 0f);
        box(antenna, 20, 11, -0.5f, -3f, -0.5f, 1f, 3f, 1f);
        box(antenna, 14, 17, -1f, -5f, -1f, 2f, 2f, 2f);

        // helmet - brim, crown and front badge
        ModelRenderer helmet = part(named, "helmet", head, 0f, 0f, 0f, 0f, 0f);
        box(helmet, 0, 41, -5.5f, -7.5f, -5.5f, 11f, 1f, 10f);
        box(helmet, 0, 52, -4.5f, -10f, -4f, 9f, 3f, 8f);
        box(helmet, 48, 19, -1.5f, -9.5f, -5f, 3f, 2f, 1f);

        // faces - one plane per expression, each on its own 8x5 cell of the sheet
        for (BotLook.Face face : BotLook.Face.values()) {
            // Each face name comes from Face.part(), so all eleven faces get distinct ids under
            // the head.
            ModelRenderer expression = part(named, face.part(), head, 0f, 0f, 0f, 0f, 0f);
            // Box UVs start at the cuboid unwrap, whose front face sits one depth unit right and
            // down; the -1 lands that 8x5 front on the face's cell, so HAPPY's offset (-1, 23)
            // shows (0, 24). Z -4.1 puts the plane 0.1 in front of the head at -4, so they never
            // share a plane.
            box(expression, face.u() - 1, face.v() - 1, -4f, -6f, -4.1f, 8f, 5f, 1f);}

        // right arm carrying the drill
        ModelRenderer rightArm = part(named, "right_arm", body, -5f, -4f, 0f, -0.15f, 0.12f);
        box(rightArm, 0, 11, -1f, -1f, -1f, 2f, 4f, 2f);
        box(rightArm, 8, 11, -1.5f, 3f, -1.5f, 3f, 2f, 3f);
        ModelRenderer drill = part(named, "drill", rightArm, 0f, 4f, -1.5f, 0f, 0f);
        box(drill, 28, 15, -2f, -2f, -1f, 4f, 4f, 1f);
        // the drill bit is its own part, tapering to the tip
        ModelRenderer drillBit = part(named, "drill_bit", drill, 0f, 0f, -1f, 0f, 0f);
        box(drillBit, 38, 15, -1.5f, -1.5f, -2f, 3f, 3f, 2f);
        box(drillBit, 48, 15, -1f, -1f, -4f, 2f, 2f, 2f);
        box(drillBit, 56, 15, -0.5f, -0.5f, -6f, 1f, 1f, 2f);

        // left arm, mirrored, carrying the hoe
        ModelRenderer leftArm = part(named, "left_arm", body, 5f, -4f, 0f, -0.15f, -0.12f);
        // Set before both boxes, so the whole left arm mirrors the right one.
        leftArm.field_78809_i = true;
        box(leftArm, 0, 11, -1f, -1f, -1f, 2f, 4f, 2f);
        box(leftArm, 8, 11, -1.5f, 3f, -1.5f, 3f, 2f, 3f);
        ModelRenderer hoe = part(named, "hoe", leftArm, 0f, 4f, -1.5f, 0f, 0f);
        box(hoe, 18, 34, -0.5f, -0.5f, -5f, 1f, 1f, 5f);
        box(hoe, 56, 19, -1.5f, -0.5f, -6f, 3f, 2f, 1f);

        // hopper on the back, with the trowel leaning out of it
        ModelRenderer hopper = part(named, "hopper", body, 0f, -5f, 3f, 0f, 0f);
        box(hopper, 0, 34, -3f, 1f, 0f, 6f, 4f, 3f);
        box(hopper, 34, 29, -2f, 0f, 0.5f, 4f, 1f, 2f);

        ModelRenderer trowel = part(named, "trowel", hopper, 1.5f, 0f, 2f, 0f, 0.35f);
        box(trowel, 44, 20, -0.5f, -2f, -0.5f, 1f, 3f, 1f);
        box(trowel, 28, 20, -1.5f, -5f, -0.5f, 3f, 3f, 1f);

        ModelRenderer seedBag = part(named, "seed_bag", body, 0f, 0f, 0f, 0f, 0f);

        // seed bag on the front of the body, with its tied top
        box(seedBag, 24, 29, 1f, -3f, -4.5f, 3f, 3f, 2f);
        box(seedBag, 38, 20, 1.5f, -4f, -4f, 2f, 1f, 1f);

        // Legs hang from the root at y 21 and are 3 tall, ending at 24 where the body above them
        // starts its 5-tall box upward.
        ModelRenderer rightLeg = part(named, "right_leg", root, -2f, 21f, 0f, 0f, 0f);
        box(rightLeg, 0, 17, -1.5f, 0f, -2f, 3f, 3f, 4f);

        ModelRenderer leftLeg = part(named, "left_leg", root, 2f, 21f, 0f, 0f, 0f);
        leftLeg.field_78809_i = true;
        box(leftLeg, 0, 17, -1.5f, 0f, -2f, 3f, 3f, 4f);
        return root;}

    /** Poses the parts from the bot's presentation state. */
    public void pose (BotLook look) {
        bot.pose(look);
    }

    @Override
    public void func_225597_a_ (MinerEntity entity, float walk, float speed, float age, float headYaw, float headPitch) {
        // posed through pose(BotLook) instead, so there is nothing to derive from the entity here.
    }

    @Override
    public void func_225598_a_ (MatrixStack pose, IVertexBuilder vertices, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Children render through the root, so parts never attached to it are not drawn.
        root.func_228309_a_(pose, vertices, packedLight, packedOverlay, red, green, blue, alpha);
    }


}
