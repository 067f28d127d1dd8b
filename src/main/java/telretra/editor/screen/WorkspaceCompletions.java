package telretra.editor.screen;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.editor.model.EditorModel;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.EditingService;
import telretra.lang.edit.Hover;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.Range;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.edit.Workspace;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageProfile;

/**
 * The editor's bridge to the {@link EditingService}: every project file is a workspace document,
 * the standard headers and the standard library index stand behind them, and the profile decides
 * what is offered. One service is shared by the providers of all the project's files.
 */
public final class WorkspaceCompletions implements EditorModel.CompletionProvider {

    private final EditingService service;
    private final String path;

    /**
     * @param path the file this provider completes
     * @param files every file of the project, by path
     * @param profile what the player may use
     */
    public WorkspaceCompletions(String path, Map<String, String> files, LanguageProfile profile) {
        Workspace workspace = new Workspace();
        files.forEach(workspace::open);
        this.service = EditingService.builder(workspace)
                .profile(profile)
                .library(LibraryIndexes.standard())
                .systemHeaders(StandardHeaders::new)
                .build();
        this.path = path;
    }

    private WorkspaceCompletions(EditingService service, String path) {
        this.service = service;
        this.path = path;
    }

    /** Brings the workspace's copy of this file up to {@code text}. */
    private void sync(String text) {
        Workspace workspace = service.workspace();
        if (!workspace.text(path).map(text::equals).orElse(false)) {
            workspace.open(path, text);
        }
    }

    @Override
    public CompletionList complete(String text, Position at) {
        sync(text);
        return service.completion(path, at);
    }

    @Override
    public Optional<Location> definition(String text, Position at) {
        sync(text);
        return service.definition(path, at);
    }

    @Override
    public EditorModel.CompletionProvider forFile(String file) {
        return file.equals(path) ? this : new WorkspaceCompletions(service, file);
    }

    @Override
    public void fileChanged(String file, String text) {
        if (!service.workspace().text(file).map(text::equals).orElse(false)) {
            service.workspace().open(file, text);
        }
    }

    @Override
    public void fileRemoved(String file) {
        service.workspace().close(file);
    }

    @Override
    public Optional<SignatureHelp> signatureHelp(String text, Position at) {
        sync(text);
        return service.signatureHelp(path, at);
    }

    @Override
    public Optional<Hover> hover(String text, Position at) {
        sync(text);
        return service.hover(path, at);
    }

    @Override
    public List<Range> foldingRanges(String text) {
        sync(text);
        return service.foldingRanges(path);
    }

    /** The summary of the library function documented under {@code docKey}, in {@code locale}. */
    @Override
    public Optional<String> documentation(String docKey, String locale) {
        return service.library().documentation(docKey, locale);
    }
}
