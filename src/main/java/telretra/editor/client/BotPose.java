/*
 * Poses the bot model each frame from a look. The constructor finds every named part, one of them
 * per face, and records each part's transform as its rest. Each call to pose first puts all parts
 * back to that rest. It then adds kit tools, the breathing bob, the walk cycle, the state's pose
 * and any cheer or error reaction, in that order, so a later step wins on a joint that an earlier
 * step also set. Only the face chosen for the state stays shown.
 */
package telretra.editor.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.util.math.MathHelper;

import telretra.common.automaton.VisualState;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * BotPose, sets the bot model's parts from its resting transforms and the current look:
 * fitted kits, walk cycle, the pose of each visual state and short reactions.
 **/
public
final
class BotPose
{
    /**
     * Each name is a key in the map handed to the constructor, and a key missing from that map
     * stops construction.
     */
    static final String ROOT      = "root";
	static final String BODY      = "body";
	static final String HEAD      = "head";
	static final String ANTENNA   = "antenna";
	static final String HELMET    = "helmet";
	static final String RIGHT_ARM = "right_arm";
	static final String LEFT_ARM  = "left_arm";
	static final String DRILL     = "drill";
	static final String DRILL_BIT = "drill_bit";
	static final String HOE       = "hoe";
	static final String HOPPER    = "hopper";
	static final String TROWEL    = "trowel";
	static final String SEED_BAG  = "seed_bag";
	static final String RIGHT_LEG = "right_leg";
	static final String LEFT_LEG  = "left_leg";

    private static final float PI = (float) Math.PI;
	private static final float TWO_PI = 2.0F * PI;

	/**
	 * These states get the body shake just after they begin, but only when the bot is not
	 * cheering.
	 */
	private static final Set<VisualState> ERRORS =
	EnumSet.of(VisualState.COMPILE_ERROR, VisualState.FAULTED,
	VisualState.OVERHEATED, VisualState.EMERGENCY_STOP);

	// ** the resting position and rotation of one part
    @RecordInfo({ "x", "y", "z", "xRot", "yRot", "zRot" })
	private static final
	record Rest(float x, float y, float z, float xRot, float yRot, float zRot)
	{
	    // Captures the part's six current values in the order of the record's components, x first
	    // and zRot last.
	    static Rest of(ModelRenderer part)
		{
		    return new Rest
			(part.field_78800_c, part.field_78797_d,
			part.field_78798_e, part.field_78795_f,
			part.field_78796_g, part.field_78808_h);
		}

		// Writes all six values back, which undoes any change an earlier pose made to this part.
		void load(ModelRenderer part)
		{
		    part.field_78800_c = x;
			part.field_78797_d = y;
			part.field_78798_e = z;
			part.field_78795_f = xRot;
			part.field_78796_g = yRot;
			part.field_78808_h = zRot;
		}
	}

	// ** the named parts
    private final ModelRenderer root, body, head, antenna, helmet, rightArm,
	leftArm, drill, drillBit, hoe, hopper, trowel, seedBag, rightLeg, leftLeg;

	/**
	 * Filled in the constructor with one part per face and iterated in the enum's order.
	 */
	private final Map<BotLook.Face, ModelRenderer> faces = new EnumMap
	<BotLook.Face, ModelRenderer>(BotLook.Face.class);

	/**
	 * Holds the fixed parts first and the face parts after them, and rest keeps the transform of
	 * the part at the same index.
	 */
	private final List<ModelRenderer> parts;
	private final List<Rest> rest;

	public BotPose(java.util.Map<String, ModelRenderer> named)
	{
	    root = part(named, ROOT);
		body = part(named, BODY);
		head = part(named, HEAD);
		antenna = part(named, ANTENNA);
		helmet = part(named, HELMET);
		rightArm = part(named, RIGHT_ARM);
		leftArm = part(named, LEFT_ARM);
		drill = part(named, DRILL);
		drillBit = part(named, DRILL_BIT);
		hoe = part(named, HOE);
		hopper = part(named, HOPPER);
		trowel = part(named, TROWEL);
		seedBag = part(named, SEED_BAG);
		rightLeg = part(named, RIGHT_LEG);
		leftLeg = part(named, LEFT_LEG);
		// ~ one part per face
		for (BotLook.Face face : BotLook.Face.values())
		    faces.put(face, part(named, face.part()));

		List<ModelRenderer> all = new ArrayList<ModelRenderer>
		(RuntimeCompat.listOf(root, body, head, antenna, helmet, rightArm, leftArm, drill,
		drillBit, hoe, hopper, trowel, seedBag, rightLeg, leftLeg));
	    all.addAll(faces.values());
	    parts = RuntimeCompat.listCopyOf(all);
	    // Rest is taken here, so the transforms the parts have when the map is handed over are the
	    // ones every later pose returns to.
	    rest = RuntimeCompat.streamToList(parts.stream().map(Rest::of));
	}

	private static ModelRenderer part(java.util.Map<String, ModelRenderer> named, String name)
	{
	    // A missing name throws a NullPointerException with that name as its message, so a model
	    // that lacks a part fails when it is built and not on its first pose.
	    return Objects.requireNonNull(named.get(name), name);
	}

	List<ModelRenderer> parts()
	{
	    return parts;
	}

	// ** Put every part back to its resting transform
	private void reset()
	{
	    // Pairs each part with its rest by index, which works because rest was mapped from parts
	    // in the same order.
	    for (int i = 0; i < parts.size(); i++)
		    rest.get(i).load(parts.get(i));
	}

	// ** Compose the pose from the look, at the entity's own age
	public void pose(BotLook look)
	{
	    // The reset has to come first because several steps below add to or subtract from a joint.
	    // Without it, those changes would pile up from frame to frame.
	    reset();

		float age = look.age;
		VisualState visual = look.visual;
	    // ~ Throttled bots animate at a slower pace
        float t = (visual == VisualState.THROTTLED ? age * 0.35F : age);

        // ** Show the tools of the fitted kits
		boolean miner = look.kits.contains(BotLook.Kit.MINER);
		// The two miner tools follow one flag, and the seed bag copies the hoe's flag, so the
		// farmer kit shows both of those parts.
		helmet.field_78806_j = miner;
		drill.field_78806_j = miner;
		hopper.field_78806_j = look.kits.contains(BotLook.Kit.BUILDER);
		hoe.field_78806_j = look.kits.contains(BotLook.Kit.FARMER);
		seedBag.field_78806_j = hoe.field_78806_j;
		if (miner) antenna.field_78797_d -= 1.0F; // ~ raise the antenna above the helmet

		// ** Breathing bob and antenna sway
		body.field_78797_d += (1.0F - MathHelper.func_76134_b(t * 0.1F)) * 0.3F;
		// This sets the antenna sway outright, and the running, throttled, compiling, faulted and
		// overheated poses later replace it.
		antenna.field_78808_h = MathHelper.func_76126_a(t * 0.15F) * 0.15F;

		// ** Walk cycle, scaled by how much the bot walks
		float walk = look.walk;
		if (walk > 0.0F)
		{
		    // The stride uses the raw age and not t, so a throttled bot still walks at full pace
		    // while its other motions slow down. The legs swing opposite each other, and each arm
		    // swings against the leg on its own side.
		    float stride = MathHelper.func_76134_b(age * 1.2F);
			rightLeg.field_78795_f = stride * 0.9F * walk;
			leftLeg.field_78795_f = -stride * 0.9F * walk;
			rightArm.field_78795_f -= stride * 0.5F * walk;
			leftArm.field_78795_f += stride * 0.5F * walk;
			// The absolute value keeps this change one-sided, so while walking the root's y is
			// only ever lowered, in proportion to walk.
			root.field_78797_d -= Math.abs(MathHelper.func_76126_a(age * 1.2F)) * 0.8F * walk;
			body.field_78808_h = MathHelper.func_76126_a(age * 1.2F) * 0.06F * walk;
		}

		// ** The pose for the state; the reactions below may overwrite the same joints
		pose(visual, t);

		// ** Short reactions: a cheer hops, a fresh error shakes the body
		boolean cheering = look.cheering();
		if (cheering)
	    {
	        float since = look.sinceCheer;
			// The hop fades in a straight line over 16 ticks. At since 4 the fade is 0.75, and
			// each arm's zRot becomes 2.5 × 0.75 + 0.12 = 1.995 in size.
			float fade = 1.0F - since / 16.0F;
	        root.field_78797_d -= Math.abs(MathHelper.func_76126_a(since * PI / 8.0F)) * 3.0F * fade;
			// These arm values are set outright, which replaces both the walk swing and whatever
			// the state's pose chose.
			rightArm.field_78795_f = 0.0F;
		    leftArm.field_78795_f = 0.0F;
			rightArm.field_78808_h = 2.5F * fade + 0.12F;
			leftArm.field_78808_h = -2.5F * fade - 0.12F;
			head.field_78795_f = -0.2F * fade;
	    }
		else if (ERRORS.contains(visual) && BotLook.reacting(look.sinceChange))
	    {
	        float since = look.sinceChange;
			// The shake is added to the body's yRot and scaled by 1 − since/16, so at since 8 it
			// runs at half strength.
			body.field_78796_g += MathHelper.func_76126_a(since * 2.4F) * 0.35F
			* (1.0F - since / 16.0F);
	    }

		// ** Show only the face for the current state
		BotLook.Face shown = BotLook.face(visual, age, cheering);
		// Each face part is shown only when it equals the chosen face, so at most one face is
		// visible.
		faces.forEach((face, part) -> part.field_78806_j = (face == shown));
	}

    // !! The pose for each visual state, the reactions may overwrite these
	private
	void pose(VisualState visual, float t)
	{
	    switch (visual)
		{
		    case IDLE      ->
			{
			    head.field_78796_g = MathHelper.func_76126_a(t * 0.021F) * 0.4F;
			}

			case RUNNING, THROTTLED ->
			{
			    head.field_78808_h = MathHelper.func_76126_a(t * 0.07F) * 0.15F;
				antenna.field_78808_h = MathHelper.func_76126_a(t * 0.3F) * 0.2F;
			}

			case COMPILING ->
			{
			    head.field_78808_h = 0.3F;
				head.field_78795_f = -0.1F;
				antenna.field_78808_h = MathHelper.func_76126_a(t * 0.9F) * 0.25F;
			}

			case DIGGING   ->
		    {
		        rightArm.field_78795_f = -1.25F + MathHelper.func_76126_a(t * 0.9F) * 0.35F;
				// This ties the drill to the arm so that the two always sum to −0.15. With the arm
				// at −1.25, for example, the drill is set to 1.1.
				drill.field_78795_f = -0.15F - rightArm.field_78795_f;
				// The remainder keeps the bit within one turn: at t 10, 13.0 wraps to about 0.43.
				drillBit.field_78808_h = (t * 1.3F) % TWO_PI;
				leftArm.field_78795_f = -0.4F;
				body.field_78795_f = 0.1F;
				head.field_78795_f = 0.15F;
		    }

			case WORKING   ->
			{
			    // ~ The arms swing in opposite directions
			    float swing = MathHelper.func_76126_a(t * 0.5F) * 0.45F;
				// The same swing goes to the two arms with opposite signs around −1.0, so as one
				// rises the other falls by the same amount.
				rightArm.field_78795_f = -1.0F + swing;
				leftArm.field_78795_f = -1.0F - swing;
				// As in digging, each tool cancels its arm's swing: the right arm plus the drill
				// stays at −0.15, and the left arm plus the hoe stays at 0.2.
				drill.field_78795_f = -0.15F - rightArm.field_78795_f;
				hoe.field_78795_f = 0.2F - leftArm.field_78795_f;
				trowel.field_78808_h = 0.35F + swing * 0.4F;
				head.field_78795_f = 0.2F;
			}

			case COMPILE_ERROR ->
			{
			    head.field_78795_f = 0.3F;
				antenna.field_78795_f = 0.8F;
				rightArm.field_78795_f = 0.0F;
				leftArm.field_78795_f = 0.0F;
				// This is added rather than set, so it builds on the breathing bob, and the
				// earlier reset keeps it from growing each frame.
				body.field_78797_d += 0.4F;
			}

			case FAULTED   ->
			{
			    head.field_78795_f = 0.15F;
				head.field_78808_h = 0.35F;
				antenna.field_78795_f = 1.0F;
				antenna.field_78808_h = 0.4F;
				body.field_78808_h = MathHelper.func_76126_a(t * 2.7F) * 0.05F;
			}

			case EMERGENCY_STOP ->
		    {
		        // ~ Both arms raised, trembling
		        float tremble = MathHelper.func_76126_a(t * 2.5F) * 0.05F;
				// Both arms rise to about −2.8, with the tremble added on one side and subtracted
				// on the other.
				rightArm.field_78795_f = -2.8F + tremble;
				leftArm.field_78795_f = -2.8F - tremble;
				rightArm.field_78808_h = 0.25F;
				leftArm.field_78808_h = -0.25F;
				head.field_78795_f = -0.15F;
		    }

			case PAUSED    ->
			{
			    head.field_78795_f = 0.35F;
				antenna.field_78795_f = 0.9F;
				// This is also added on top of the bob, shifting the body's y by 0.6 plus a slow
				// drift.
				body.field_78797_d += 0.6F + MathHelper.func_76126_a(t * 0.05F) * 0.3F;
			}

			case OVERHEATED ->
			{
			    head.field_78795_f = 0.25F;
				antenna.field_78808_h = MathHelper.func_76126_a(t * 1.9F) * 0.3F;
				body.field_78808_h = MathHelper.func_76126_a(t * 3.3F) * 0.03F;
				rightArm.field_78795_f = 0.0F;
				leftArm.field_78795_f = 0.0F;
			}
		}
	}

}
