/*
 * Groups pending device commands by the facility, section or item of the business item each
 * command maps to, as chosen by the grouping field. build picks the matching extractor function
 * and hands it to partition. partition walks every command-to-item entry, applies the extractor
 * and appends the command to a list for that grouping. It then re-keys the lists by grouping name
 * and wraps them in a TNOGroupedPendingCommands.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.Grouping;
import com.talrovik.inviu.ag.service.iiot.IoTBusinessItem;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.IoTFacility;
import com.talrovik.inviu.ag.service.iiot.IoTItem;
import com.talrovik.inviu.ag.service.iiot.IoTSection;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Deprecated
@AllArgsConstructor
@EqualsAndHashCode
public class LocationGroupedPendingCommandsResponseBuilderImpl implements PendingCommandsResponseBuilder<TNOGroupedPendingCommands> {
    @Getter @Setter
    CommandGroupingModel grouping;

    /**
     * Keys are the commands and values are the business items they belong to; one business item
     * may appear for several commands, and each command lands in exactly one group.
     */
    @Getter @Setter
    Map<IoTDeviceCommand, IoTBusinessItem> deviceToBusinessItems;

    static Function<IoTBusinessItem, IoTFacility> groupByFacility = x -> x.getFacility();
    static Function<IoTBusinessItem, IoTSection>  groupBySection  = x -> x.getSection();
    @Deprecated
    static Function<IoTBusinessItem, IoTItem>     groupByItem     = x -> x.getItem();

    private TNOGroupedPendingCommands partition(Function<IoTBusinessItem, ? extends Grouping> grouper) {
        Map<? extends Grouping, List<IoTBusinessItem>> firstStage =
                deviceToBusinessItems.values().stream().collect(Collectors.groupingBy(grouper));
        // The TreeMap compares groupings only by getName, so two distinct groupings that share a
        // name share one list; for example, two sections both named "A" yield a single "A" list
        // holding the commands of both, and a null name throws.
        Map<Grouping, List<IoTDeviceCommand>> grouped = new TreeMap<>(
                (grouping1, grouping2) -> grouping1.getName().compareTo(grouping2.getName()));

        Consumer<Map.Entry<IoTDeviceCommand, IoTBusinessItem>> toGrouped = new Consumer<Map.Entry<IoTDeviceCommand, IoTBusinessItem>>() {
            @Override
            public void accept(Map.Entry<IoTDeviceCommand, IoTBusinessItem> entry) {
                IoTBusinessItem iotBusinessItem = entry.getValue();
                IoTDeviceCommand iotDeviceCommand = entry.getKey();
                Grouping        grouped1 = grouper.apply(iotBusinessItem);
                // The first command seen for a grouping creates its list; later commands for the
                // same grouping are appended in entry iteration order.
                List<IoTDeviceCommand> deviceCommands = grouped.computeIfAbsent(grouped1, k -> new LinkedList<>());
                deviceCommands.add(iotDeviceCommand);
            }
        };
        deviceToBusinessItems.entrySet().iterator().forEachRemaining(toGrouped);
        // Keys here are already unique names because the TreeMap merged equal names, so toMap
        // cannot hit a duplicate-key exception.
        Map<String, List<IoTDeviceCommand>> grouped2 = grouped.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getName(), e -> e.getValue()));
        // groupedBy receives the enum constant's name, such as "Section", and the tno label is the
        // fixed text "candidate".
        return new TNOGroupedPendingCommands("candidate", grouping.name(), grouped2);

    }

    @Override
    public TNOGroupedPendingCommands build() {
        Function<IoTBusinessItem, ? extends Grouping> grouper;
        switch(grouping) {
            case Facility: grouper = groupByFacility; break;
            case Section: grouper = groupBySection; break;
            case Item: grouper = groupByItem; break;
            default:
                grouper = null;
                break;
        }
        return partition(grouper);
    }
}
