/*
 * Lowers one analysed translation unit to its IR module by handing the semantic model, the options
 * and the diagnostic sink to a fresh ModuleLowering.
 */
package telretra.lang.lower;

import telretra.lang.ast.TranslationUnit;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.ir.IrModule;
import telretra.lang.sema.SemanticModel;
import telretra.lang.types.DataLayout;

/** The entry to the lowering: one analysed translation unit to one IR module. */
public final class Lowering {

    private Lowering() {
    }

    /**
     * Lowers a translation unit that analysed without errors.
     *
     * @param unit    the translation unit
     * @param model   its semantic model
     * @param layout  the data layout the model was analysed with; the lowering reads it from the model
     * @param options the lowering options
     * @param sink    receives limits exceeded and unsupported constructs
     * @return the unit's module
     */
    public static IrModule lower(TranslationUnit unit, SemanticModel model, DataLayout layout,
            LoweringOptions options, DiagnosticSink sink) {
        // The layout argument is not passed on; only the model, the options and the sink reach
        // ModuleLowering, and a new instance is made for each unit.
        return new ModuleLowering(model, options, sink).lower(unit);
    }
}
