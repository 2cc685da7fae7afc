/*
 * Holds the tag state for a post being composed: the tags the user added, a separate list of
 * selected tags, and a list of service tags that keeps matching ids out of the main list. Each
 * mutator reads the current list from its LiveData, changes it in place and sets it back, so
 * observers are notified even though the list instance is the same. Every change goes through
 * setValue and so must run on the main thread.
 */
package org.calladex.messenger2.newUI.create_post;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Tag;

public class CreatePostNewViewModel extends ViewModel {

    private MutableLiveData<List<Tag>> tags;
    private MutableLiveData<List<Tag>> selectedTags;

    private MutableLiveData<List<Tag>> serviceTags;

    /**
     * All three lists start as empty Vectors rather than null, so the add and remove methods find
     * a list to mutate until a setter stores null.
     */
    public CreatePostNewViewModel() {
        tags = new MutableLiveData<>();
        tags.setValue(new Vector<>());
        selectedTags = new MutableLiveData<>();
        selectedTags.setValue(new Vector<>());
        serviceTags = new MutableLiveData<>();
        serviceTags.setValue(new Vector<>());
    }

    public LiveData<List<Tag>> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags.setValue(tags);
    }

    public LiveData<List<Tag>> getServiceTags() { return serviceTags; }

    public void setServiceTags(List<Tag> tags) { this.serviceTags.setValue(tags); }

    /**
     * List.remove drops the first element equal to the tag by Tag's equals, leaves the list
     * unchanged when none matches, and the list is republished either way.
     */
    public void removeTag(Tag tag){
        List<Tag> _tags = tags.getValue();
        if(_tags != null)
            _tags.remove(tag);
        tags.setValue(_tags);
    }

    public void addTag(Tag tagValue) {
        List<Tag> _tags = tags.getValue();
        List<Tag> _serviceTags = serviceTags.getValue();
        boolean contained = false;
        boolean contained_auto = false;
        // An empty list takes the tag directly when serviceTags is null or empty.
        if(_tags != null && _tags.size() == 0 && (_serviceTags == null || _serviceTags.isEmpty())){
            _tags.add(tagValue);
        } else if (_tags != null) {
            // Tags are matched by id, not by object: with serviceTags holding a tag of id "9",
            // adding another tag of id "9" sets contained_auto and the list stays as it was.
            for (Tag tag : _tags){
                if(tagValue.getId().equals(tag.getId())){
                    contained = true;
                    break;
                }
            }
            for (Tag tag : _serviceTags){
                if(tagValue.getId().equals(tag.getId())){
                    contained_auto = true;
                    break;
                }
            }
            if(!contained && !contained_auto){
                _tags.add(tagValue);
            }
        }
        tags.setValue(_tags);
    }

    /**
     * No duplicate check here: a stored [a] plus an argument [a, b] gives [a, a, b]. With no
     * stored list, the argument itself becomes the value.
     */
    public void addTags(List<Tag> tagsValue){
        List<Tag> _tags = tags.getValue();
        if(_tags != null && tagsValue != null)
            _tags.addAll(tagsValue);
        tags.setValue(_tags != null ? _tags : tagsValue);
    }

    public LiveData<List<Tag>> getSelectedTags() {
        return selectedTags;
    }

    public void addSelectedTags(Tag tagValue) {
        List<Tag> _tags = selectedTags.getValue();
        boolean contained = false;
        // Adding straight to an empty list gives the same result the loop would, since nothing can
        // match.
        if(_tags != null && _tags.size() == 0){
            _tags.add(tagValue);
        } else if (_tags != null) {
            for (Tag tag : _tags){
                if(tagValue.getId().equals(tag.getId())){
                    contained = true;
                    break;
                }
            }
            if(!contained){
                _tags.add(tagValue);
            }
        }

        selectedTags.setValue(_tags);
    }

    public void removeSelectedTags(Tag tagValue){
        List<Tag> _tags = selectedTags.getValue();
        if(_tags != null)
            _tags.remove(tagValue);
        selectedTags.setValue(_tags);
    }
}
